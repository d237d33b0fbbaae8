/*
 * Checks what MainActivity does at launch: the page the WebView loads, the runtime permissions it
 * asks for, the media grants for the page, and how the juntae_url and call extras become a URL.
 * Every test resets statics and launches through launchApp, then reads the WebView's last loaded
 * URL.
 */
package blog.juntae.app

import android.Manifest
import android.net.Uri
import android.os.Looper
import android.webkit.PermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = newProcess()

    private fun loaded(app: MainActivity) = shadowOf(app.bridge.webView).lastLoadedUrl

    @Test
    fun openingTheAppLoadsTheWebAppAsksPermissionsAndGrantsMedia() {
        val app = launchApp().get()
        // With no extras, the base address is loaded unchanged.
        assertEquals("https://app.example", loaded(app))
        assertTrue(app.bridge.getPlugin("JuntaeNative") != null)
        // The request asks for exactly these four permissions, in this order.
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(app).lastRequestedPermission.requestedPermissions.toList()
        )
        var granted: List<String>? = null
        // A stub request records what the chrome client grants, so the test can compare it with
        // what was asked.
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://app.example")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() {}
        }
        shadowOf(app.bridge.webView).webChromeClient.onPermissionRequest(request)
        assertEquals(request.resources.toList(), granted)
    }

    @Test
    fun onlyMissingPermissionsAreAsked() {
        // These three are already granted, so only location remains to be asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        val app = launchApp().get()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(app).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun aNotificationOpensItsPageOnlyForAUrlStartingWithSlash() {
        // Each call launches a new activity with the given juntae_url.
        fun open(url: String) = loaded(launchApp(launcherIntent().putExtra("juntae_url", url)).get())
        assertEquals("https://app.example/papo-reto/dm/5", open("/papo-reto/dm/5"))
        // A path without a leading slash, or a blank one, falls back to the base address.
        assertEquals("https://app.example", open("papo-reto/dm/5"))
        assertEquals("https://app.example", open(" "))
    }

    @Test
    fun answeringACallStopsItsRingTellsTheWebSideAndOpensIt() {
        val app = launchApp(launcherIntent()
            .putExtra("juntae_call_id", "c1").putExtra("juntae_call_action", "aceitar")).get()
        // With no juntae_url, the call extras become the query of "/papo-reto".
        assertEquals("https://app.example/papo-reto?chamada=c1&acao=aceitar", loaded(app))
        // Answering also sends a stop for that call to JuntaeCallService.
        val stop = shadowOf(app.application).nextStartedService
        assertEquals(JuntaeCallService.ACTION_STOP_RINGING, stop.action)
        assertEquals("c1", stop.getStringExtra(JuntaeCallService.EXTRA_CALL_ID))
        val event = answerTo(app, callFromWeb(app, "addListener", """{"eventName":"incomingCallAction"}"""))
        assertTrue(event, event.contains(""""data":{"chamada":"c1","acao":"aceitar","url":"/papo-reto"}"""))
    }

    @Test
    fun aCallWhileTheAppRunsOpensThroughOnNewIntentWithAmpersandAfterAQuery() {
        val controller = launchApp()
        controller.newIntent(launcherIntent()
            .putExtra("juntae_call_id", "c2").putExtra("juntae_url", "/papo-reto/sala?x=1"))
        shadowOf(Looper.getMainLooper()).idle()
        // The URL already has a query, so the call id is joined with & rather than ?.
        assertEquals("https://app.example/papo-reto/sala?x=1&chamada=c2", loaded(controller.get()))
    }
}
