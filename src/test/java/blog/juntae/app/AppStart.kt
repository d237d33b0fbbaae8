package blog.juntae.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * The app's start under Robolectric, its host here (outside the plain test run): launches
 * MainActivity as the launcher does, with the extras juntae_url, juntae_call_id and
 * juntae_call_action given as -D properties, and prints the page that the WebView loaded.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val intent = launcherIntent()
        for (extra in listOf("juntae_url", "juntae_call_id", "juntae_call_action")) {
            System.getProperty(extra)?.let { intent.putExtra(extra, it) }
        }
        println(shadowOf(launchApp(intent).get().bridge.webView).lastLoadedUrl)
    }
}

fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN)
    .addCategory(Intent.CATEGORY_LAUNCHER)
    .setClassName("blog.juntae.app", MainActivity::class.java.name)

/** Robolectric keeps statics between tests: this clears what a new process would not have. */
fun newProcess() {
    FirebaseApp.clearInstancesForTest()
    for (name in listOf("instance", "pendingCallEvent")) {
        JuntaeNativePlugin::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}

/** Does the host's part (a WebView installed, Firebase's init provider created) and launches. */
fun launchApp(intent: Intent = launcherIntent()): ActivityController<MainActivity> {
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
        packageName = "com.google.android.webview"
        versionName = "124.0.6367.82"
    })
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "blog.juntae.app.firebaseinitprovider")
    val app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return app
}

private var lastCallbackId = 0

/** The web page calls a JuntaeNative method through Capacitor's bridge; returns the callback id. */
fun callFromWeb(activity: MainActivity, method: String, options: String = "{}"): String {
    val id = "${++lastCallbackId}"
    val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
    handler.postMessage("""{"callbackId":"$id","pluginId":"JuntaeNative","methodName":"$method","options":$options}""")
    return id
}

/** What the bridge last sent the page for that callback id, once it has sent it, with `\/` read as `/`. */
fun answerTo(activity: MainActivity, id: String): String {
    val webView = shadowOf(activity.bridge.webView)
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        val js = webView.lastEvaluatedJavascript ?: ""
        if (js.contains("\"callbackId\":\"$id\"")) return js.replace("\\/", "/")
        Thread.sleep(10)
    }
    throw AssertionError("the page got no answer for callback $id")
}
