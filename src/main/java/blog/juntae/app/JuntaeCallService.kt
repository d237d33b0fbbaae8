/*
 * Rings for one incoming call at a time. A start intent posts a foreground call notification,
 * plays a looping ringtone with a repeating vibration, opens IncomingCallActivity and arms a
 * 48-second timeout. A matching stop intent or the timeout tears all of that down and ends the
 * service. The shared state is currentCallId, player and vibrator: an empty id with a null player
 * means nothing is ringing, and that pair decides whether a start is a duplicate and whether a
 * stop applies.
 */
package blog.juntae.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat

class JuntaeCallService : Service() {

    companion object {
        const val ACTION_START_RINGING = "blog.juntae.app.START_RINGING"
        const val ACTION_STOP_RINGING  = "blog.juntae.app.STOP_RINGING"

        const val EXTRA_CALL_ID     = "call_id"
        const val EXTRA_CALLER_NAME = "caller_name"
        const val EXTRA_CALLER_PIC  = "caller_pic"
        const val EXTRA_CALLER_SUB  = "caller_sub"
        const val EXTRA_URL         = "call_url"

        const val CHANNEL_CALL      = "juntae_incoming_call_channel"
        const val NOTIF_ID          = 7701

        /**
         * Sends the stop action through startService, and any exception from that call is
         * swallowed, so callers never see a failure. The default empty id stops whatever call is
         * ringing.
         */
        fun stopRinging(context: Context, callId: String = "") {
            try {
                val i = Intent(context, JuntaeCallService::class.java)
                i.action = ACTION_STOP_RINGING
                i.putExtra(EXTRA_CALL_ID, callId)
                context.startService(i)
            } catch (t: Throwable) {}
        }

        /** Atender, on the notification and on the call screen: opens the app on the call. */
        fun atenderIntent(context: Context, callId: String, url: String) =
            Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required because the intent is fired from a service or notification.
                // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a
                // new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("juntae_url",         url)
                putExtra("juntae_call_id",     callId)
                putExtra("juntae_call_action", "aceitar")
            }
    }

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator?  = null
    /**
     * The id of the call now ringing, or empty when idle. Set on start and cleared in
     * pararTudoEFinalizar.
     */
    private var currentCallId = ""
    /**
     * Bound to the main looper, so the timeout runs on the same thread as onStartCommand.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Encerra o toque se nenhuma resposta chegar a tempo.
    private val timeoutRunnable = Runnable { pararTudoEFinalizar() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_RINGING -> {
                val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: ""
                // A repeated start for the same non-empty id is dropped while the ringtone plays,
                // so a duplicate push neither restarts the sound nor resets the timeout. If the
                // player failed to start, player is null and the duplicate re-runs the whole
                // start.
                if (callId.isNotEmpty() && callId == currentCallId
                    && player?.isPlaying == true) return START_NOT_STICKY

                currentCallId = callId
                val nome = intent.getStringExtra(EXTRA_CALLER_NAME) ?: "Chamada de voz"
                val pic  = intent.getStringExtra(EXTRA_CALLER_PIC)  ?: ""
                val url  = intent.getStringExtra(EXTRA_URL)         ?: "/papo-reto"

                val notif = criarNotificacaoChamada(callId, nome, pic, url)
                // Goes foreground before any other work, which a service launched with
                // startForegroundService must do. NOTIF_ID is fixed, so a new call replaces the
                // previous call's notification.
                startForeground(NOTIF_ID, notif)
                iniciarToqueEVibracao()

                // Abre a IncomingCallActivity para exibir a tela de chamada.
                try {
                    // Same extras as the notification's full-screen intent. If this direct launch
                    // throws, the exception is swallowed and the notification still offers the
                    // screen.
                    val fsIntent = Intent(this, IncomingCallActivity::class.java).apply {
                        this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra(EXTRA_CALL_ID,     callId)
                        putExtra(EXTRA_CALLER_NAME, nome)
                        putExtra(EXTRA_CALLER_PIC,  pic)
                        putExtra(EXTRA_URL,         url)
                    }
                    startActivity(fsIntent)
                } catch (t: Throwable) {}

                // Auto-dispensar após 48s.
                handler.removeCallbacks(timeoutRunnable)
                // Removing first keeps only one pending timeout, so each new call restarts the
                // 48000 ms count.
                handler.postDelayed(timeoutRunnable, 48000)
            }

            ACTION_STOP_RINGING -> {
                val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: ""
                // An empty id stops whatever is ringing. A different id is ignored, so a late stop
                // for an earlier call leaves the current one ringing; with nothing ringing, the
                // service that this stop started ends.
                if (callId.isEmpty() || callId == currentCallId) {
                    pararTudoEFinalizar()
                } else if (currentCallId.isEmpty() && player == null) {
                    stopSelf()
                }
            }
        }
        // Not sticky: a killed service is not recreated with a null intent. A null or unknown
        // action falls through the when and does nothing.
        return START_NOT_STICKY
    }

    private fun criarNotificacaoChamada(
        callId: String, callerName: String, callerPic: String, url: String
    ): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has no sound or vibration because the service plays both itself. Without
            // this, they would double up.
            val ch = NotificationChannel(
                CHANNEL_CALL, "Chamadas de voz · Papo Reto",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Toque em tela cheia para ligações recebidas no Papo Reto"
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(ch)
        }

        // Intent para abrir o app na tela de chamada (full-screen)
        val fullScreenIntent = Intent(this, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_CALL_ID,     callId)
            putExtra(EXTRA_CALLER_NAME, callerName)
            putExtra(EXTRA_CALLER_PIC,  callerPic)
            putExtra(EXTRA_URL,         url)
        }
        // Request codes 1001, 1002 and 1003 keep the three PendingIntents distinct.
        // FLAG_UPDATE_CURRENT swaps in the newest call's extras instead of reusing the previous
        // call's.
        val fsPi = PendingIntent.getActivity(
            this, 1001, fullScreenIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Atender: abre o app via MainActivity
        val acceptIntent = atenderIntent(this, callId, url)
        val acceptPi = PendingIntent.getActivity(
            this, 1002, acceptIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Recusar: broadcast para CallActionReceiver
        val declineIntent = Intent(this, CallActionReceiver::class.java).apply {
            action = "blog.juntae.app.DECLINE_CALL"
            putExtra(EXTRA_CALL_ID, callId)
        }
        val declinePi = PendingIntent.getBroadcast(
            this, 1003, declineIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Ongoing and not auto-cancelled, so the notification stays until stopForeground removes
        // it. Both a tap and the full-screen intent open IncomingCallActivity.
        return NotificationCompat.Builder(this, CHANNEL_CALL)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("📞 $callerName")
            .setContentText("Chamada de voz no Papo Reto")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(fsPi, true)
            .setContentIntent(fsPi)
            .addAction(android.R.drawable.ic_menu_call, "Atender", acceptPi)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Recusar", declinePi)
            .build()
    }

    private fun iniciarToqueEVibracao() {
        // Releases any earlier player and vibration first, so restarting for a new call never
        // leaves two ringtones playing.
        pararSomEVibracao()
        // Toca som
        try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Returns 0 when the app has no raw resource named "toque", and that selects the
            // system default ringtone below.
            val resId = resources.getIdentifier("toque", "raw", packageName)
            // Assigned before it is set up, so a failure below still releases it.
            player = MediaPlayer()
            player!!.apply {
                setAudioAttributes(attrs)
                if (resId != 0) {
                    // MediaPlayer keeps its own reference, so the descriptor is closed once
                    // setDataSource returns or throws.
                    resources.openRawResourceFd(resId).use { afd ->
                        setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    }
                } else {
                    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    setDataSource(this@JuntaeCallService, uri)
                }
                isLooping = true
                prepare()
                start()
            }
        } catch (t: Throwable) {
            // Any failure in setup or playback releases the player and leaves it null. Vibration
            // is still attempted afterwards.
            player?.release()
            player = null
        }

        // Vibra
        try {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION") getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
            // Waveform timings start with an off period: 0 off, 800 on, 400 off, 800 on, 900 off,
            // a 2900 ms cycle. Repeat index 0 loops it until cancel.
            val pattern = longArrayOf(0, 800, 400, 800, 900)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION") vibrator?.vibrate(pattern, 0)
            }
        } catch (t: Throwable) {}
    }

    /**
     * Each release is guarded separately, so a throwing stop still lets the vibrator be cancelled.
     * Both fields are nulled regardless.
     */
    private fun pararSomEVibracao() {
        try { player?.stop(); player?.release() } catch (t: Throwable) {}
        player = null
        try { vibrator?.cancel() } catch (t: Throwable) {}
        vibrator = null
    }

    /**
     * Shared by the stop action and the timeout. The pending timeout is cancelled first so it
     * cannot fire later against a new call. Clearing currentCallId returns the service to idle
     * before the notification is removed and the service stops.
     */
    private fun pararTudoEFinalizar() {
        handler.removeCallbacks(timeoutRunnable)
        pararSomEVibracao()
        currentCallId = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION") stopForeground(true)
        }
        stopSelf()
    }

    /**
     * Covers destruction that bypasses pararTudoEFinalizar, so sound and vibration never outlive
     * the service.
     */
    override fun onDestroy() {
        handler.removeCallbacks(timeoutRunnable)
        pararSomEVibracao()
        super.onDestroy()
    }
}
