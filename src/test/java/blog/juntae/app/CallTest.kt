/*
 * Checks the ringing service and the call screen under Robolectric. Each test resets statics and
 * drives JuntaeCallService by calling onStartCommand directly, with an intent for caller "Ana" and
 * URL "/papo-reto/sala". The private player is read by reflection, and vibration is read from the
 * shadow VibratorManager. later advances the main looper's clock, so timed stops run without real
 * waiting.
 */
package blog.juntae.app

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.os.VibratorManager
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        newProcess()
        // ShadowMediaPlayer needs media info for a data source before it can play. This gives 100
        // s of audio and no preparation delay, which outlasts the 48 s ring, so playback never
        // ends on its own here.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100_000, 0) }
    }

    /**
     * screen reuses this intent with an empty action and the activity class as target.
     */
    private fun call(action: String, id: String) = Intent(app, JuntaeCallService::class.java)
        .setAction(action).putExtra(JuntaeCallService.EXTRA_CALL_ID, id)
        .putExtra(JuntaeCallService.EXTRA_CALLER_NAME, "Ana").putExtra(JuntaeCallService.EXTRA_URL, "/papo-reto/sala")

    /**
     * create runs only onCreate, so the tests make each start and stop themselves through
     * onStartCommand, with flags 0 and startId 1.
     */
    private fun service() = Robolectric.buildService(JuntaeCallService::class.java).create().get()

    private fun JuntaeCallService.start(id: String) = onStartCommand(call(JuntaeCallService.ACTION_START_RINGING, id), 0, 1)

    private fun JuntaeCallService.stop(id: String) = onStartCommand(call(JuntaeCallService.ACTION_STOP_RINGING, id), 0, 1)

    /**
     * A null player is read as "not ringing", because a stop clears the field.
     */
    private val JuntaeCallService.player
        get() = javaClass.getDeclaredField("player").apply { isAccessible = true }.get(this) as MediaPlayer?

    private fun vibrating() = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating

    /**
     * Ringing counts only when the sound plays and the vibrator is on.
     */
    private fun JuntaeCallService.ringing() = player?.isPlaying == true && vibrating()

    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Matches only direct children of the screen's root layout by text. Buttons are TextViews, so
     * they match too, and first fails the test when nothing matches.
     */
    private fun Activity.view(text: String) = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
        .let { root -> (0 until root.childCount).map { root.getChildAt(it) } }.first { (it as? TextView)?.text == text }

    private fun screen(id: String) = Robolectric.buildActivity(IncomingCallActivity::class.java,
        call("", id).setClass(app, IncomingCallActivity::class.java)).setup().get()

    @Test
    fun ringingPostsTheCallNotificationOpensTheScreenAndRings() {
        val service = service()
        service.start("c1")
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(JuntaeCallService.CHANNEL_CALL, notification.channelId)
        assertNotNull(notification.fullScreenIntent)
        // The destructuring needs the actions in the order Atender, then Recusar.
        val (atender, recusar) = notification.actions
        val accept = shadowOf(atender.actionIntent).savedIntent
        assertEquals(MainActivity::class.java.name, accept.component?.className)
        assertEquals("c1", accept.getStringExtra("juntae_call_id"))
        assertEquals("aceitar", accept.getStringExtra("juntae_call_action"))
        assertEquals("Recusar", recusar.title)
        assertEquals(CallActionReceiver::class.java.name, shadowOf(recusar.actionIntent).savedIntent.component?.className)
        // The service itself opens the call screen with the caller's extras, apart from the
        // notification's full-screen intent.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, opened.component?.className)
        assertEquals("Ana", opened.getStringExtra(JuntaeCallService.EXTRA_CALLER_NAME))
        assertTrue(service.ringing())
        assertTrue(service.player!!.isLooping)
    }

    @Test
    fun aRepeatedStartForTheRingingCallIsIgnoredWhileAnEmptyIdRestarts() {
        val service = service()
        service.start("c1")
        val player = service.player
        // A second start for the call already ringing keeps the same player. An empty id never
        // counts as the same call, so each empty start builds a new player.
        service.start("c1")
        assertSame(player, service.player)
        service.start("")
        val withoutId = service.player
        service.start("")
        assertNotSame(withoutId, service.player)
    }

    @Test
    fun stopEndsThatCallOrAnyWithAnEmptyIdAndIgnoresAnother() {
        val service = service()
        service.start("c1")
        // A stop for another call leaves "c1" ringing.
        service.stop("c0")
        assertTrue(service.ringing())
        service.stop("c1")
        assertFalse(service.player != null || vibrating())
        // A matching stop also removes the foreground notification and stops the service.
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).notificationShouldRemoved)
        assertTrue(shadowOf(service).isStoppedBySelf)
        service.start("c2")
        // An empty id stops whichever call is ringing.
        service.stop("")
        assertFalse(service.player != null || vibrating())
    }

    @Test
    fun theRingEndsBy48sAndANewCallRestartsTheCount() {
        val service = service()
        // Trace: "c1" starts at 0 s and "c2" at 30 s. At 60 s it still rings, although "c1" alone
        // would have stopped at 48 s. At 78 s, which is 48 s after "c2", it is silent.
        service.start("c1")
        later(30)
        service.start("c2")
        later(30)
        assertTrue(service.ringing())
        later(18)
        assertFalse(service.player != null || vibrating())
    }

    @Test
    fun theCallScreenShowsTheCallerOverTheLockScreenAndAnswers() {
        val screen = screen("c1")
        // The shadow records the API 27 calls, so this follows the setShowWhenLocked branch.
        assertTrue(shadowOf(screen).showWhenLocked && shadowOf(screen).turnScreenOn)
        screen.view("Ana")
        screen.view("Atender").performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals("c1", opened.getStringExtra("juntae_call_id"))
        assertEquals("aceitar", opened.getStringExtra("juntae_call_action"))
        assertEquals("/papo-reto/sala", opened.getStringExtra("juntae_url"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theCallScreenClosesOnADismissForItsCallOnly() {
        val screen = screen("c1")
        // Broadcasts reach registered receivers through the main looper, so each send is followed
        // by an idle.
        app.sendBroadcast(Intent("blog.juntae.app.DISMISS_CALL").setPackage(app.packageName).putExtra("call_id", "c0"))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.isFinishing)
        app.sendBroadcast(Intent("blog.juntae.app.DISMISS_CALL").setPackage(app.packageName).putExtra("call_id", "c1"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun recusarStopsTheRingClosesTheScreenAndTellsTheWebSideOnceItLoads() {
        val screen = screen("c1")
        screen.view("Recusar").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        // The stop for "c1" shows up as a started service with the stop action.
        val stop = shadowOf(app).nextStartedService
        assertEquals(JuntaeCallService.ACTION_STOP_RINGING, stop.action)
        assertEquals("c1", stop.getStringExtra(JuntaeCallService.EXTRA_CALL_ID))
        val dismiss = shadowOf(app).broadcastIntents.last()
        assertEquals("blog.juntae.app.DISMISS_CALL", dismiss.action)
        assertEquals("c1", dismiss.getStringExtra("call_id"))
        // MainActivity starts only after the decline. The event must therefore be held until the
        // page adds its listener, and that listener's answer carries it.
        val main = launchApp().get()
        val event = answerTo(main, callFromWeb(main, "addListener", """{"eventName":"incomingCallAction"}"""))
        assertTrue(event, event.contains(""""data":{"chamada":"c1","acao":"recusar","url":"/papo-reto"}"""))
    }
}
