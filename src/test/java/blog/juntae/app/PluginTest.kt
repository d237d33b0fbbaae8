/*
 * Checks JuntaeNative methods as the page calls them through Capacitor's bridge. Each test starts
 * a fresh MainActivity after resetting statics. ask sends empty options and waits for the bridge's
 * reply to that callback.
 */
package blog.juntae.app

import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginTest {

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        newProcess()
        main = launchApp().get()
    }

    private fun ask(method: String) = answerTo(main, callFromWeb(main, method))

    @Test
    fun getFcmTokenAnswersTheCachedTokenWhenFirebaseFailsAndEmptyWhenItThrows() {
        // Caches "t0" under the juntae_native preferences, the same key onNewToken writes.
        main.getSharedPreferences("juntae_native", Context.MODE_PRIVATE).edit().putString("fcm_token", "t0").commit()
        assertTrue(ask("getFcmToken").contains(""""data":{"token":"t0"}"""))
        // Once Firebase's instances are cleared, the answer is an empty token even though "t0" is
        // still cached.
        FirebaseApp.clearInstancesForTest()
        assertTrue(ask("getFcmToken").contains(""""data":{"token":""}"""))
    }

    @Test
    fun stopRingtoneStopsAnyRingAndClosesTheCallScreen() {
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java,
            Intent(main, IncomingCallActivity::class.java).putExtra("call_id", "c1")).setup().get()
        // Clears the services started at launch, so the next one comes from stopRingtone.
        shadowOf(main.application).clearStartedServices()
        assertTrue(ask("stopRingtone").contains(""""success":true"""))
        val stop = shadowOf(main.application).nextStartedService
        // stopRingtone sends an empty call id, which stops any ring and, as the next check shows,
        // closes the "c1" screen too.
        assertEquals(JuntaeCallService.ACTION_STOP_RINGING to "", stop.action to stop.getStringExtra("call_id"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun openBatterySettingsOpensTheSystemsBatteryOptimisationSettings() {
        assertTrue(ask("openBatterySettings").contains(""""success":true"""))
        val opened = shadowOf(main.application).nextStartedActivity
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened.action)
        // Needs FLAG_ACTIVITY_NEW_TASK because the intent is started from the application context.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
