package dev.velvotec.bridge

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import dev.velvotec.bridge.databinding.ActivityMainBinding
import kotlinx.coroutines.launch

/**
 * Hosts the web app in a WebView and joins it to native NFC through [VelvoTecJsBridge].
 */
class MainActivity : AppCompatActivity() {
    companion object {
        const val START_URL = "https://app.velvotec.dev/"

        /** The host of the WebView, the navigation guard, foreground dispatch and the manifest's NDEF filter. */
        val ALLOWED_HOST: String = Uri.parse(START_URL).host.orEmpty()
    }

    private lateinit var binding: ActivityMainBinding
    private var nfcAdapter: NfcAdapter? = null
    private var session: NfcSessionManager? = null
    private var bridge: VelvoTecJsBridge? = null
    private var wipeCommands: List<ByteArray> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        wipeCommands = WipeScript.loadApduCommands(this)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        setUpWebView()
        binding.refreshButton.setOnClickListener { refreshPage() }
        binding.formatButton.setOnClickListener { formatTag() }

        // A tag that launched the app opens its own URL when that URL is on the allowed host.
        val tagUri = NfcForegroundDispatch.uriFromIntent(intent)?.takeIf { it.host == ALLOWED_HOST }
        binding.webView.loadUrl(tagUri?.toString() ?: START_URL)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView() {
        val webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val host = request.url.host
                if (host == ALLOWED_HOST) return false
                binding.statusText.text = getString(R.string.blocked_navigation, host)
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                view.evaluateJavascript(VelvoTecJsBridge.POLYFILL_JS, null)
            }
        }

        // Without an adapter the page loads without the bridge, and its script reports it missing.
        val adapter = nfcAdapter
        if (adapter == null) {
            binding.statusText.setText(R.string.nfc_unavailable)
            return
        }
        val nfc = NfcSessionManager(adapter).also { it.attach(this) }
        session = nfc
        bridge = VelvoTecJsBridge(lifecycleScope, nfc, webView, wipeCommands, ::onScanResult).also {
            webView.addJavascriptInterface(it, VelvoTecJsBridge.INTERFACE_NAME)
        }
    }

    private fun onScanResult(json: String) {
        NfcDispatchGate.recordDispatch(json, session?.lastSeenTagId())
        bridge?.dispatchTagPayload(json, userScan = true)
    }

    private fun refreshPage() {
        if (session?.isBusy() == true) {
            binding.statusText.setText(R.string.refresh_blocked_busy)
            return
        }
        binding.statusText.setText(R.string.refreshing)
        binding.webView.reload()
    }

    private fun formatTag() {
        val nfc = session ?: return
        binding.statusText.setText(R.string.format_hold_tag)
        lifecycleScope.launch {
            binding.statusText.text = runCatching { nfc.fullWipe(wipeCommands) }.fold(
                onSuccess = { getString(R.string.format_success) },
                onFailure = { getString(R.string.format_failed, it.message) },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        nfcAdapter?.let { NfcForegroundDispatch.enable(this, it, ALLOWED_HOST) }
    }

    override fun onPause() {
        nfcAdapter?.let { NfcForegroundDispatch.disable(this, it) }
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val nfc = session ?: return
        val json = NfcForegroundDispatch.messageJsonFromIntent(intent) ?: return
        val tagId = NfcForegroundDispatch.tagIdFromIntent(intent)
        // A running session holds the tag; a tag just read or dispatched is not delivered again.
        if (nfc.isBusy() || NfcDispatchGate.shouldIgnorePassive(json, tagId, nfc.lastSeenTagId())) return
        NfcDispatchGate.recordDispatch(json, tagId)
        bridge?.dispatchTagPayload(json)
    }

    override fun onDestroy() {
        session?.detach()
        super.onDestroy()
    }
}
