package dev.velvotec.bridge

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host, Robolectric: an NFC-capable device launches MainActivity, which
 * then shows its title, status, page and bridge, and a screenshot is saved to target/start.png.
 * Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = launchApp().get()
        val webView = shadowOf(activity.webView)
        println("title: ${activity.supportActionBar?.title}")
        println("status: ${activity.findViewById<android.widget.TextView>(R.id.statusText)?.text}")
        println("loaded URL: ${webView.lastLoadedUrl}")
        println("JavaScript interface: ${VelvoTecJsBridge.INTERFACE_NAME} -> ${webView.getJavascriptInterface(VelvoTecJsBridge.INTERFACE_NAME)}")

        val root = activity.window.decorView
        val screenshot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screenshot))
        File("target/start.png").outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }
}
