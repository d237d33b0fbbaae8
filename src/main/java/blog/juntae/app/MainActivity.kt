/*
 * Hosts the Capacitor web view, registers the native plugin, requests runtime permissions, grants
 * web media permission requests and turns launch intents into web navigation. Every intent,
 * whether from onCreate or onNewIntent, goes through tratarIntentChamada. Without a call id it
 * only loads a relative url. With one it stops that call's ringing, emits an incomingCallAction
 * event through the plugin and loads the target path with chamada and acao query parameters.
 */
package blog.juntae.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.PermissionRequest
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.getcapacitor.BridgeActivity
import com.getcapacitor.BridgeWebChromeClient

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registra o plugin antes do Capacitor carregar a WebView
        registerPlugin(JuntaeNativePlugin::class.java)
        super.onCreate(savedInstanceState)
        // These steps run after super.onCreate, because the bridge and its web view exist only
        // from then on.
        pedirPermissoesEssenciais()
        configurarWebViewMidia()
        tratarIntentChamada(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Calling setIntent keeps getIntent pointing at the newest launch extras.
        setIntent(intent)
        tratarIntentChamada(intent)
    }

    /**
     * Requests only the permissions not yet granted, and skips the request when none are missing.
     * POST_NOTIFICATIONS is added only on API 33 and above.
     */
    private fun pedirPermissoesEssenciais() {
        val permissoes = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissoes.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val faltando = permissoes.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (faltando.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, faltando.toTypedArray(), 9001)
        }
    }

    private fun configurarWebViewMidia() {
        // Returns if the bridge or web view is absent. Subclassing BridgeWebChromeClient keeps
        // Capacitor's own chrome handling, while requests get every resource they ask for on the
        // UI thread, or are denied if granting throws.
        val webView = bridge?.webView ?: return
        webView.webChromeClient = object : BridgeWebChromeClient(bridge) {
            override fun onPermissionRequest(request: PermissionRequest?) {
                runOnUiThread {
                    try {
                        request?.grant(request.resources)
                    } catch (_: Throwable) {
                        request?.deny()
                    }
                }
            }
        }
    }

    private fun tratarIntentChamada(intent: Intent?) {
        intent ?: return
        val callId = intent.getStringExtra("juntae_call_id") ?: ""
        val url = intent.getStringExtra("juntae_url") ?: ""
        val acao = intent.getStringExtra("juntae_call_action") ?: ""
        if (callId.isBlank()) {
            // Without a call id, only a path starting with "/" is loaded, appended to the fixed
            // origin and posted to the web view's thread.
            if (url.isNotBlank() && url.startsWith("/")) {
                bridge?.webView?.post { bridge?.webView?.loadUrl("https://app.example$url") }
            }
            return
        }
        JuntaeCallService.stopRinging(this, callId)
        // Example: callId "42", url "" and acao "accept" give destino "/papo-reto", and the loaded
        // address is the origin plus "/papo-reto?chamada=42&acao=accept". A non-blank url not
        // starting with "/" is emitted as given but replaced by "/papo-reto" in the address.
        val destino = if (url.isNotBlank()) url else "/papo-reto"
        JuntaeNativePlugin.emitIncomingCallAction(callId, acao, destino)
        val endereco = StringBuilder("https://app.example")
        endereco.append(if (destino.startsWith("/")) destino else "/papo-reto")
        // Uses "&" when the path already has a query. callId and acao are appended as they are,
        // with no encoding.
        endereco.append(if (endereco.contains("?")) "&" else "?")
        endereco.append("chamada=").append(callId)
        if (acao.isNotBlank()) endereco.append("&acao=").append(acao)
        val destinoCompleto = endereco.toString()
        bridge?.webView?.post { bridge?.webView?.loadUrl(destinoCompleto) }
    }
}
