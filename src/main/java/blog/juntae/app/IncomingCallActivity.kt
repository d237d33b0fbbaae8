/*
 * Shows an incoming call on a full-screen view that is built in code and can appear over the lock
 * screen. onCreate allows showing when locked, draws the call from the intent's extras and then
 * listens for the app's own DISMISS_CALL broadcasts. onNewIntent redraws the same screen for a
 * newer call. callId and url hold the call now shown; atender, recusar and the dismiss receiver
 * all read them. onDestroy undoes the registration made in onCreate.
 */
package blog.juntae.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.net.URL

/**
 * Full-screen call screen opened by JuntaeCallService, over the lock screen. Shows the caller with
 * Atender and Recusar, and closes on DISMISS_CALL for its call or for any call (empty id).
 */
class IncomingCallActivity : AppCompatActivity() {

    /**
     * The empty default only matches a dismiss that has an empty id, so a screen opened without an
     * id closes only on a dismiss for any call.
     */
    private var callId = ""
    private var url = "/papo-reto"

    private val dismissReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getStringExtra(JuntaeCallService.EXTRA_CALL_ID) ?: ""
            // For a screen on "c1", a dismiss for "c0" is ignored, while one for "c1" or ""
            // finishes it.
            if (id.isEmpty() || id == callId) finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older devices get the
        // window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // The call is drawn before the receiver is registered, so callId is already set when the
        // first dismiss can arrive.
        mostrarChamada(intent)
        // With RECEIVER_NOT_EXPORTED only broadcasts from this app arrive, which is why senders
        // set the package on DISMISS_CALL.
        ContextCompat.registerReceiver(
            this, dismissReceiver, IntentFilter("blog.juntae.app.DISMISS_CALL"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    // A new call reaches the open screen here (FLAG_ACTIVITY_SINGLE_TOP).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest call, not at the one that first opened the
        // screen.
        setIntent(intent)
        mostrarChamada(intent)
    }

    override fun onDestroy() {
        // unregisterReceiver throws for a receiver that is not registered, so this relies on
        // onCreate having completed its registration.
        unregisterReceiver(dismissReceiver)
        super.onDestroy()
    }

    /**
     * Replaces the whole content view on each call, so a second call never keeps views from the
     * first; any missing extra falls back to the defaults below.
     */
    private fun mostrarChamada(intent: Intent) {
        callId = intent.getStringExtra(JuntaeCallService.EXTRA_CALL_ID) ?: ""
        url = intent.getStringExtra(JuntaeCallService.EXTRA_URL) ?: "/papo-reto"
        val nome = intent.getStringExtra(JuntaeCallService.EXTRA_CALLER_NAME) ?: "Chamada de voz"
        val pic = intent.getStringExtra(JuntaeCallService.EXTRA_CALLER_PIC) ?: ""

        val foto = ImageView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(foto)
            addView(TextView(this@IncomingCallActivity).apply {
                text = nome
                textSize = 28f
                gravity = Gravity.CENTER
            })
            addView(Button(this@IncomingCallActivity).apply {
                text = "Atender"
                setOnClickListener { atender() }
            })
            addView(Button(this@IncomingCallActivity).apply {
                text = "Recusar"
                setOnClickListener { recusar() }
            })
        })
        // A foto é baixada fora da thread principal.
        if (pic.isNotBlank()) Thread {
            try {
                // Any failure in opening or decoding lands in the empty catch, and the photo then
                // stays blank.
                val bitmap = URL(pic).openStream().use { BitmapFactory.decodeStream(it) }
                runOnUiThread { foto.setImageBitmap(bitmap) }
            } catch (t: Throwable) {}
        }.start()
    }

    // As the notification's Atender: opens the app on the call.
    private fun atender() {
        // Tests show the intent opens MainActivity with juntae_call_id, juntae_call_action
        // "aceitar" and juntae_url.
        startActivity(JuntaeCallService.atenderIntent(this, callId, url))
        finish()
    }

    // As the notification's Recusar: the decline goes to CallActionReceiver.
    private fun recusar() {
        // The explicit component delivers the broadcast straight to CallActionReceiver, which
        // stops the ring and sends DISMISS_CALL. This screen finishes at once instead of waiting
        // for that dismiss.
        sendBroadcast(Intent(this, CallActionReceiver::class.java).apply {
            action = "blog.juntae.app.DECLINE_CALL"
            putExtra(JuntaeCallService.EXTRA_CALL_ID, callId)
        })
        finish()
    }
}
