/*
 * Receives Firebase data messages and routes them by their "tipo" field. An incoming call starts
 * JuntaeCallService ringing, and an answered or ended call stops it and sends an in-package
 * dismiss broadcast. Anything else becomes an ordinary notification, first stopping the ringing if
 * the message carries fecharTag. New push tokens are saved to shared preferences and handed to
 * JuntaeNativePlugin.
 */
package blog.juntae.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class JuntaeFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        const val CHANNEL_GENERAL = "juntae_general_channel"
        const val CHANNEL_DM      = "juntae_dm_channel"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Persisted under "fcm_token" in the "juntae_native" preferences, then emitted
        // immediately.
        getSharedPreferences("juntae_native", MODE_PRIVATE).edit()
            .putString("fcm_token", token).apply()
        JuntaeNativePlugin.emitToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        // Messages without a data payload are ignored entirely, so a notification-only message
        // produces nothing here.
        if (data.isEmpty()) return

        // With no "tipo", {"call":"1"} becomes "chamada" and any other payload becomes "notif".
        // {"tipo":"dm"} reaches the else branch as a DM.
        val tipo = data["tipo"] ?: if (data["call"] == "1") "chamada" else "notif"

        when (tipo) {

            // ── CHAMADA RECEBIDA ─────────────────────────────────────────
            "chamada" -> {
                val expiraEm = data["expiraEm"]?.toLongOrNull() ?: 0L
                // expiraEm is compared with epoch milliseconds. A missing or unparseable value
                // becomes 0 and skips the check. With a 2000 ms grace, expiraEm 10000 drops the
                // call at 12001 but still rings at 11500.
                if (expiraEm > 0 && System.currentTimeMillis() > expiraEm + 2000) return

                // A call without an id is dropped, since the service keys duplicates and stops on
                // it.
                val callId = data["chamada"] ?: return
                val nome   = data["nome"] ?: data["title"] ?: "Chamada de voz"
                val url    = data["url"]  ?: "/papo-reto"
                val pic    = data["picture"] ?: ""
                val sub    = data["de"] ?: ""

                // Dispara o JuntaeCallService (tela cheia + som)
                val svcIntent = Intent(this, JuntaeCallService::class.java).apply {
                    action = JuntaeCallService.ACTION_START_RINGING
                    putExtra(JuntaeCallService.EXTRA_CALL_ID,     callId)
                    putExtra(JuntaeCallService.EXTRA_CALLER_NAME, nome)
                    putExtra(JuntaeCallService.EXTRA_CALLER_PIC,  pic)
                    putExtra(JuntaeCallService.EXTRA_CALLER_SUB,  sub)
                    putExtra(JuntaeCallService.EXTRA_URL,         url)
                }
                // startForegroundService obliges the service to call startForeground soon, which
                // its start action does first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(svcIntent)
                else startService(svcIntent)
            }

            // ── PARAR CHAMADA RECEBIDA ────────────────────────────────────
            "chamada_atendida", "chamada_encerrada" -> {
                // A missing id becomes empty, which makes the service stop whatever is ringing.
                val callId = data["chamada"] ?: ""
                JuntaeCallService.stopRinging(this, callId)
                // Envia broadcast para dispensar a chamada
                val dismiss = Intent("blog.juntae.app.DISMISS_CALL")
                // Restricting the broadcast to this package keeps the dismiss from reaching other
                // apps.
                dismiss.setPackage(packageName)
                dismiss.putExtra(JuntaeCallService.EXTRA_CALL_ID, callId)
                sendBroadcast(dismiss)
            }

            // ── NOTIFICAÇÃO COMUM / DM ─────────────────────────────────────
            else -> {
                // Para o toque do telefone se a mensagem trouxer fecharTag
                val fechar = data["fecharTag"]
                // Blank or absent fecharTag skips this. When present without "chamada", the empty
                // id stops any ringing call.
                if (!fechar.isNullOrBlank()) {
                    JuntaeCallService.stopRinging(this, data["chamada"] ?: "")
                    val dismiss = Intent("blog.juntae.app.DISMISS_CALL")
                    dismiss.setPackage(packageName)
                    dismiss.putExtra(JuntaeCallService.EXTRA_CALL_ID, data["chamada"] ?: "")
                    sendBroadcast(dismiss)
                }

                val titulo = data["title"] ?: "Juntaê"
                val corpo  = data["body"]  ?: "Nova atividade no Papo Reto"
                val url    = data["url"]   ?: "/papo-reto"
                val tag    = data["tag"]   ?: "juntae-msg"
                // Only "dm" uses the DM channel. "notif" and unrecognised types go to the general
                // channel.
                val isDm   = tipo == "dm"

                mostrarNotificacaoPadrao(titulo, corpo, url, tag, isDm)
            }
        }
    }

    private fun mostrarNotificacaoPadrao(
        titulo: String, corpo: String, url: String, tag: String, isDm: Boolean
    ) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelId = if (isDm) CHANNEL_DM else CHANNEL_GENERAL

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                channelId,
                if (isDm) "Mensagens do Papo Reto" else "Notificações da Juntaê",
                NotificationManager.IMPORTANCE_HIGH
            )
            // On O and later, vibration comes from the channel settings. Once the channel exists,
            // later calls do not change them.
            ch.enableVibration(true)
            ch.vibrationPattern = longArrayOf(0, 140, 80, 140)
            nm.createNotificationChannel(ch)
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("juntae_url", url)
        }
        // The request code comes from the tag, so each tag keeps its own PendingIntent, and a
        // newer message with the same tag updates its url.
        val pi = PendingIntent.getActivity(
            this, tag.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notif = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(titulo)
            .setContentText(corpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(corpo))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (isDm) NotificationCompat.CATEGORY_MESSAGE else NotificationCompat.CATEGORY_SOCIAL)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pi)
            .build()

        // Tag plus tag hash as id means a message with the same tag replaces the earlier
        // notification. Untagged messages all share "juntae-msg" and so replace each other.
        nm.notify(tag, tag.hashCode(), notif)
    }
}
