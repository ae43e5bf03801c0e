package dev.velvotec.bridge

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import dev.velvotec.bridge.stubs.StubNfcTag
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as Android does, on a device with NFC unless [nfc] is false. */
fun launchApp(intent: Intent? = null, nfc: Boolean = true): ActivityController<MainActivity> {
    if (nfc) StubNfcTag.enableNfc(RuntimeEnvironment.getApplication())
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val MainActivity.webView: WebView get() = findViewById<WebView>(R.id.webView)!!

/** The object the page reaches as window.VelvoTecBridge. */
val MainActivity.bridge: VelvoTecJsBridge
    get() = shadowOf(webView).getJavascriptInterface(VelvoTecJsBridge.INTERFACE_NAME) as VelvoTecJsBridge

/**
 * Runs the main looper one task at a time, while tag I/O runs on its own threads, until [done]
 * holds; returns each script the WebView evaluated on the way.
 */
fun WebView.scriptsUntil(done: (List<String>) -> Boolean): List<String> {
    val shadow = shadowOf(this)
    val looper = shadowOf(Looper.getMainLooper())
    val scripts = mutableListOf<String>()
    var last = shadow.lastEvaluatedJavascript
    val deadline = System.currentTimeMillis() + 10_000
    while (!done(scripts)) {
        check(System.currentTimeMillis() < deadline) { "Timed out; the page got $scripts" }
        if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        val script = shadow.lastEvaluatedJavascript
        if (script !== last && script != null) scripts += script
        last = script
    }
    return scripts
}

/** Waits for the page's call to [function] and returns its string arguments. */
fun WebView.awaitPageCall(function: String): List<String> {
    val call = scriptsUntil { scripts -> scripts.any { it.startsWith("window.$function(") } }
        .last { it.startsWith("window.$function(") }
    val args = JSONArray("[" + call.substringAfter("(").substringBeforeLast(");") + "]")
    return List(args.length()) { args.getString(it) }
}

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
