/*
 * Checks JuntaeFirebaseMessagingService: a new token, and how data-only pushes are routed. Call
 * pushes start or stop JuntaeCallService. Ended calls also broadcast DISMISS_CALL. Other pushes
 * post a notification. Results are read from the shadow application's started services and
 * broadcasts and from the NotificationManager.
 */
package blog.juntae.app

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets a fresh service. It is built before
     * setUp runs newProcess.
     */
    private val service = Robolectric.buildService(JuntaeFirebaseMessagingService::class.java).create().get()

    @Before
    fun setUp() = newProcess()

    private fun push(vararg data: Pair<String, String>) = service.onMessageReceived(
        RemoteMessage.Builder("x").apply { data.forEach { addData(it.first, it.second) } }.build())

    private fun started() = shadowOf(app).nextStartedService

    /**
     * Notifications are looked up by tag, with the tag's hashCode as the id.
     */
    private fun notification(tag: String) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(tag, tag.hashCode())

    @Test
    fun aNewTokenIsStoredAndSentToTheWebSide() {
        val main = launchApp().get()
        // The listener is added before the token arrives, so its callback carries the fcmToken
        // event.
        val listener = callFromWeb(main, "addListener", """{"eventName":"fcmToken"}""")
        service.onNewToken("t1")
        assertEquals("t1", app.getSharedPreferences("juntae_native", Context.MODE_PRIVATE).getString("fcm_token", ""))
        assertTrue(answerTo(main, listener).contains(""""data":{"token":"t1"}"""))
    }

    @Test
    fun aCallPushRingsWithItsCaller() {
        push("tipo" to "chamada", "chamada" to "c1", "nome" to "Ana", "picture" to "https://app.example/a.png", "url" to "/papo-reto/sala")
        val ring = started()
        assertEquals(JuntaeCallService.ACTION_START_RINGING, ring.action)
        assertEquals(listOf("c1", "Ana", "https://app.example/a.png", "/papo-reto/sala"),
            listOf("call_id", "caller_name", "caller_pic", "call_url").map { ring.getStringExtra(it) })
    }

    @Test
    fun aCallPushIsDroppedPastItsExpiryOrWithoutAnId() {
        val now = System.currentTimeMillis()
        // An expiry 3 s in the past drops the push, and so does a call push without "chamada". Yet
        // 1 s past, "0" and an unparseable value all still ring, as the loop below shows.
        push("tipo" to "chamada", "chamada" to "c1", "expiraEm" to "${now - 3000}")
        push("tipo" to "chamada", "nome" to "Ana")
        assertNull(started())
        for (expiry in listOf("${now - 1000}", "0", "amanhã")) {
            push("tipo" to "chamada", "chamada" to "c2", "expiraEm" to expiry)
            assertEquals(expiry, "c2", started().getStringExtra("call_id"))
        }
        // A "call" key marks a call push even without "tipo".
        push("call" to "1", "chamada" to "c3")
        assertEquals("c3", started().getStringExtra("call_id"))
    }

    @Test
    fun aCallAnsweredOrEndedElsewhereStopsItsRingAndScreen() {
        for (tipo in listOf("chamada_atendida", "chamada_encerrada")) {
            push("tipo" to tipo, "chamada" to "c1")
            val stop = started()
            assertEquals(JuntaeCallService.ACTION_STOP_RINGING, stop.action)
            assertEquals("c1", stop.getStringExtra("call_id"))
            val dismiss = shadowOf(app).broadcastIntents.last()
            // The dismiss is limited to this app's package, which the call screen's non-exported
            // receiver requires.
            assertEquals("blog.juntae.app.DISMISS_CALL" to app.packageName, dismiss.action to dismiss.`package`)
            assertEquals("c1", dismiss.getStringExtra("call_id"))
        }
    }

    @Test
    fun otherPushesShowANotificationThatOpensTheirPage() {
        push("tipo" to "dm", "title" to "Ana", "body" to "Oi", "url" to "/papo-reto/dm/5", "tag" to "dm-5")
        val dm = notification("dm-5")
        assertEquals(JuntaeFirebaseMessagingService.CHANNEL_DM, dm.channelId)
        assertEquals("Ana" to "Oi", shadowOf(dm).contentTitle to shadowOf(dm).contentText)
        val open = shadowOf(dm.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name to "/papo-reto/dm/5", open.component?.className to open.getStringExtra("juntae_url"))
        // With no tipo or tag, the push goes to the general channel under the tag "juntae-msg".
        push("body" to "Novo post")
        assertEquals(JuntaeFirebaseMessagingService.CHANNEL_GENERAL, notification("juntae-msg").channelId)
        // Neither notification push starts the call service.
        assertNull(started())
    }

    @Test
    fun fecharTagStopsTheRingUnlessBlankAndEmptyPushesAreIgnored() {
        // A blank fecharTag starts nothing, yet the push still posts its notification under "t1".
        push("fecharTag" to " ", "tag" to "t1")
        assertNull(started())
        // A fecharTag with "chamada" sends a service intent for "c1" and still posts "t2".
        push("fecharTag" to "call-c1", "chamada" to "c1", "tag" to "t2")
        assertEquals("c1", started().getStringExtra("call_id"))
        assertTrue(notification("t1") != null && notification("t2") != null)
        push()
        // An empty push adds no notification, so the count stays at 2.
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }
}
