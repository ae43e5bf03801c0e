package dev.velvotec.bridge

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.tech.TagTechnology
import android.widget.TextView
import dev.velvotec.bridge.stubs.StubNfcTag
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val url = "https://app.velvotec.dev/tags/42"
    private val urlAndMime = NdefMessage(
        NdefRecord.createUri(url),
        NdefRecord.createMime("application/json", """{"id":42}""".toByteArray()),
    )

    private val MainActivity.status get() = findViewById<TextView>(R.id.statusText)!!.text.toString()
    private val MainActivity.adapter get() = shadowOf(NfcAdapter.getDefaultAdapter(this))

    @Test
    fun startLoadsTheWebAppWithTheBridgeAndInjectsThePolyfill() {
        val activity = launchApp().get()
        assertEquals("VelvoTec Bridge", activity.supportActionBar!!.title)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertEquals(MainActivity.START_URL, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals("", activity.status)
        activity.bridge // registered under VelvoTecBridge
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, MainActivity.START_URL)
        assertSame(VelvoTecJsBridge.POLYFILL_JS, shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun startWithoutNfcShowsItAndLoadsThePageWithoutTheBridge() {
        val activity = launchApp(nfc = false).get()
        assertEquals("NFC is not available on this device", activity.status)
        assertNull(shadowOf(activity.webView).getJavascriptInterface(VelvoTecJsBridge.INTERFACE_NAME))
        assertEquals(MainActivity.START_URL, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun aTagOnTheAllowedHostOpensItsUrlAndOneOffTheHostDoesNot() {
        val tag = StubNfcTag(byteArrayOf(1), message = urlAndMime)
        assertEquals(url, shadowOf(launchApp(tag.ndefIntent()).get().webView).lastLoadedUrl)

        val elsewhere = StubNfcTag(byteArrayOf(2), message = NdefMessage(NdefRecord.createUri("https://example.com/x")))
        assertEquals(MainActivity.START_URL, shadowOf(launchApp(elsewhere.ndefIntent()).get().webView).lastLoadedUrl)
    }

    @Test
    fun navigationOffTheAllowedHostIsBlocked() {
        val activity = launchApp().get()
        val client = shadowOf(activity.webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://app.velvotec.dev/next")))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/")))
        assertEquals("Blocked navigation to example.com", activity.status)
    }

    @Test
    fun refreshReloadsButNotWhileNfcIsBusy() {
        val activity = launchApp().get()
        activity.bridge.startScan()
        activity.findViewById<TextView>(R.id.refreshButton)!!.performClick()
        assertEquals("NFC is busy; refresh when it is done", activity.status)
        assertEquals(0, shadowOf(activity.webView).reloadInvocations)

        activity.bridge.cancelNfc()
        activity.findViewById<TextView>(R.id.refreshButton)!!.performClick()
        assertEquals("Refreshing…", activity.status)
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun formatWipesTheNextTagOrReportsWhyItFailed() {
        val activity = launchApp().get()
        val tag = StubNfcTag(byteArrayOf(3), message = urlAndMime)
        activity.findViewById<TextView>(R.id.formatButton)!!.performClick()
        assertEquals("Hold a tag to the device to format it", activity.status)
        tag.discover(activity)
        activity.webView.scriptsUntil { activity.status != "Hold a tag to the device to format it" }
        assertEquals("Tag formatted", activity.status)
        assertNull(tag.ndefMessage())

        val unformatted = StubNfcTag(byteArrayOf(4), intArrayOf(TagTechnology.ISO_DEP), formatted = false)
        activity.findViewById<TextView>(R.id.formatButton)!!.performClick()
        unformatted.discover(activity)
        activity.webView.scriptsUntil { activity.status != "Hold a tag to the device to format it" }
        assertEquals("Format failed: NFC command failed: SW=6A82", activity.status)
    }

    @Test
    fun pageScanDeliversTheTagsRecordsABlankTagAsEmptyAndAFailedOrLostReadAsAnError() {
        val activity = launchApp().get()
        activity.bridge.startScan()
        assertTrue(activity.adapter.isInReaderMode)
        StubNfcTag(byteArrayOf(5), message = urlAndMime).discover(activity)
        val records = JSONObject(activity.webView.awaitPageCall("__velvoTecDeliverTag")[0]).getJSONArray("records")
        assertEquals(url, records.getJSONObject(0).getString("data"))
        assertEquals("application/json", records.getJSONObject(1).getString("mediaType"))
        assertEquals("eyJpZCI6NDJ9", records.getJSONObject(1).getString("data"))
        assertFalse(activity.adapter.isInReaderMode)

        activity.bridge.startScan()
        StubNfcTag(byteArrayOf(6)).discover(activity)
        assertEquals(NdefJson.emptyMessageJson(), activity.webView.awaitPageCall("__velvoTecDeliverTag")[0])

        activity.bridge.startScan()
        StubNfcTag(byteArrayOf(14), intArrayOf(TagTechnology.ISO_DEP), formatted = false).discover(activity)
        assertEquals(listOf("NFC command failed: SW=6A82"), activity.webView.awaitPageCall("__velvoTecOnReadingError"))

        activity.bridge.startScan()
        StubNfcTag(byteArrayOf(15), intArrayOf(TagTechnology.NDEF)).apply { present = false }.discover(activity)
        assertEquals(listOf("Scan failed"), activity.webView.awaitPageCall("__velvoTecOnReadingError"))
    }

    @Test
    fun pageWriteWritesTheTagAndAReadGivesItBack() {
        val activity = launchApp().get()
        val tag = StubNfcTag(byteArrayOf(7))
        val json = NdefJson.messageToJson(urlAndMime)
        activity.bridge.writeNdefAsync("1", json, true)
        tag.discover(activity)
        assertEquals(listOf("1"), activity.webView.awaitPageCall("__velvoTecResolveWrite"))

        activity.bridge.startScan()
        tag.discover(activity)
        assertEquals(json, activity.webView.awaitPageCall("__velvoTecDeliverTag")[0])
    }

    @Test
    fun pageWriteFormatsABlankTagOrWritesAType4TagWithoutNdef() {
        val activity = launchApp().get()
        val blank = StubNfcTag(byteArrayOf(12), intArrayOf(TagTechnology.NDEF_FORMATABLE), formatted = false)
        val isoDepOnly = StubNfcTag(byteArrayOf(13), intArrayOf(TagTechnology.ISO_DEP))
        listOf(blank, isoDepOnly).forEachIndexed { i, tag ->
            activity.bridge.writeNdefAsync("w$i", NdefJson.messageToJson(urlAndMime), false)
            tag.discover(activity)
            assertEquals(listOf("w$i"), activity.webView.awaitPageCall("__velvoTecResolveWrite"))
            assertEquals(urlAndMime, tag.ndefMessage())
        }
    }

    @Test
    fun pageWriteRejectsAReadOnlyTagAndABadMessage() {
        val activity = launchApp().get()
        activity.bridge.writeNdefAsync("2", NdefJson.messageToJson(urlAndMime), false)
        StubNfcTag(byteArrayOf(8), message = urlAndMime, readOnly = true).discover(activity)
        assertEquals(listOf("2", "Tag is read-only"), activity.webView.awaitPageCall("__velvoTecRejectWrite"))

        activity.bridge.writeNdefAsync("3", """{"records":[]}""", false)
        assertEquals(listOf("3", "must have at least one record"), activity.webView.awaitPageCall("__velvoTecRejectWrite"))
        assertFalse(activity.adapter.isInReaderMode)
    }

    @Test
    fun pageWipeShowsProgressAndBlanksTheTag() {
        val activity = launchApp().get()
        val tag = StubNfcTag(byteArrayOf(9), message = urlAndMime, ndefFileSize = 256)
        activity.bridge.fullWipeAsync("4")
        tag.discover(activity)
        val scripts = activity.webView.scriptsUntil { it.any { s -> s.startsWith("window.__velvoTecResolveWrite('4')") } }
        assertEquals("window.showNfcWipingOverlay?.();", scripts.first())
        assertTrue(scripts.contains("window.__velvoTecWipeProgress(256,256);"))
        assertEquals("window.hideNfcWipingOverlay?.();", scripts[scripts.size - 2])
        assertNull(tag.ndefMessage())
    }

    @Test
    fun cancelEndsThePendingScanAndReleasesReaderMode() {
        val activity = launchApp().get()
        activity.bridge.startScan()
        activity.bridge.cancelNfc()
        assertFalse(activity.adapter.isInReaderMode)
        activity.webView.awaitPageCall("__velvoTecOnReadingError")
        StubNfcTag(byteArrayOf(10), message = urlAndMime).discover(activity)
        activity.findViewById<TextView>(R.id.refreshButton)!!.performClick()
        assertEquals("Refreshing…", activity.status)
    }

    @Test
    fun aPassiveTagIsDeliveredOnceAndItsRepeatDropped() {
        val controller = launchApp()
        val activity = controller.get()
        assertSame(activity, activity.adapter.enabledActivity)
        NfcDispatchGate.suppressPassiveUntil = 0
        val tag = StubNfcTag(byteArrayOf(11), message = NdefMessage(NdefRecord.createUri("$url/passive")))
        controller.newIntent(tag.ndefIntent())
        val delivered = activity.webView.awaitPageCall("__velvoTecDeliverTag")[0]
        assertEquals(NdefJson.messageToJson(tag.ndefMessage()!!), delivered)

        val before = shadowOf(activity.webView).lastEvaluatedJavascript
        controller.newIntent(tag.ndefIntent())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertSame(before, shadowOf(activity.webView).lastEvaluatedJavascript)

        controller.pause()
        assertSame(activity, activity.adapter.disabledActivity)
    }
}
