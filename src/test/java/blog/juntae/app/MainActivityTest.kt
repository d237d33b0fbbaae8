package blog.juntae.app

import android.Manifest
import android.net.Uri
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
        assertEquals("https://app.example", loaded(app))
        assertTrue(app.bridge.getPlugin("JuntaeNative") != null)
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(app).lastRequestedPermission.requestedPermissions.toList()
        )
        var granted: List<String>? = null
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        val app = launchApp().get()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(app).lastRequestedPermission.requestedPermissions.toList())
    }
}
