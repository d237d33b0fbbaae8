package blog.juntae.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Takes Recusar from the call notification and the call screen: stops the ringing of that call,
 * closes the call screen and tells the web side.
 */
class CallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "blog.juntae.app.DECLINE_CALL") return
        val callId = intent.getStringExtra(JuntaeCallService.EXTRA_CALL_ID) ?: ""
        JuntaeCallService.stopRinging(context, callId)
        val dismiss = Intent("blog.juntae.app.DISMISS_CALL")
        dismiss.setPackage(context.packageName)
        dismiss.putExtra(JuntaeCallService.EXTRA_CALL_ID, callId)
        context.sendBroadcast(dismiss)
        JuntaeNativePlugin.emitIncomingCallAction(callId, "recusar", "/papo-reto")
    }
}
