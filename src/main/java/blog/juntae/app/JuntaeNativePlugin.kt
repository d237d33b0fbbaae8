/*
 * Connects native Android features to the Capacitor web layer: it returns the FCM token, stops
 * call ringing and opens battery settings, and it pushes events to JS listeners. The companion
 * object holds the live plugin instance, set in load, so static code can emit "fcmToken" and
 * "incomingCallAction" events. An incoming-call event that arrives before load is parked in
 * pendingCallEvent and replayed once load runs. Only one event is parked, so a later one replaces
 * an earlier one. Tokens have no such buffer and are dropped while no instance exists.
 */
package blog.juntae.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.messaging.FirebaseMessaging

@CapacitorPlugin(name = "JuntaeNative")
class JuntaeNativePlugin : Plugin() {

    /**
     * Publishes this instance for the companion emitters, then flushes a call action stored before
     * loading. Clearing the field before notifying keeps it from being delivered twice, and the
     * trailing true asks Capacitor to retain the event for listeners that attach later.
     */
    override fun load() {
        super.load()
        instance = this
        pendingCallEvent?.let {
            pendingCallEvent = null
            notifyListeners("incomingCallAction", it, true)
        }
    }

    /**
     * Resolves with a token string on every path shown. If the Firebase task fails, it falls back
     * to the value cached under "fcm_token" in the "juntae_native" preferences. If getting the
     * instance throws, it resolves with an empty string.
     */
    @PluginMethod
    fun getFcmToken(call: PluginCall) {
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    call.resolve(JSObject().apply {
                        put("token", token ?: "")
                    })
                }
                .addOnFailureListener {
                    val cached = context
                        .getSharedPreferences("juntae_native", Context.MODE_PRIVATE)
                        .getString("fcm_token", "") ?: ""
                    call.resolve(JSObject().apply { put("token", cached) })
                }
        } catch (_: Throwable) {
            call.resolve(JSObject().apply { put("token", "") })
        }
    }

    @PluginMethod
    fun stopRingtone(call: PluginCall) {
        // Stops the ringing, then sends a broadcast limited by setPackage to this app's own
        // receivers, so any call UI listening for the dismiss action can close.
        JuntaeCallService.stopRinging(context)
        context.sendBroadcast(Intent("blog.juntae.app.DISMISS_CALL").setPackage(context.packageName))
        call.resolve()
    }

    @PluginMethod
    fun openBatterySettings(call: PluginCall) {
        try {
            // On API 23 and above this opens the system battery-optimization list; older releases
            // open this app's details page instead. Any failure to start the activity is
            // swallowed, so the call still resolves.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            } else {
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}")
                )
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Throwable) {
        }
        call.resolve()
    }

    companion object {
        @Volatile
        private var instance: JuntaeNativePlugin? = null

        @Volatile
        private var pendingCallEvent: JSObject? = null

        fun emitToken(token: String) {
            val data = JSObject().apply { put("token", token) }
            instance?.notifyListeners("fcmToken", data, true)
        }

        /**
         * Listeners read the payload keys chamada, acao and url.
         */
        fun emitIncomingCallAction(callId: String, acao: String, url: String) {
            val data = JSObject().apply {
                put("chamada", callId)
                put("acao", acao)
                put("url", url)
            }
            val p = instance
            if (p != null) {
                p.notifyListeners("incomingCallAction", data, true)
            } else {
                // Kept until the plugin is loaded and can deliver it
                pendingCallEvent = data
            }
        }
    }
}
