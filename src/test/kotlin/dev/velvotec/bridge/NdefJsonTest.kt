package dev.velvotec.bridge

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NdefJsonTest {
    @Test
    fun urlTextMimeAndOtherRecordsGoToJsonAndBackUnchanged() {
        val message = NdefMessage(
            NdefRecord.createUri("https://app.velvotec.dev/tags/1"),
            NdefRecord.createTextRecord("en", "Grüße"),
            NdefRecord.createMime("image/png", byteArrayOf(-119, 80, 78, 71)),
            NdefRecord.createExternal("velvotec.dev", "badge", byteArrayOf(1, 2)),
        )
        val json = NdefJson.messageToJson(message)
        val records = JSONObject(json).getJSONArray("records")
        assertEquals(
            listOf("url", "text", "mime", "velvotec.dev:badge"),
            List(records.length()) { records.getJSONObject(it).getString("recordType") },
        )
        assertEquals("Grüße", records.getJSONObject(1).getString("data"))
        assertEquals("iVBORw==", records.getJSONObject(2).getString("data"))
        assertEquals(message, NdefJson.messageFromJson(json))
    }

    @Test
    fun onlyASingleEmptyRecordIsAWipeAndOnlyEmptyRecordsAreEmpty() {
        val empty = NdefJson.emptyNdefMessage()
        val twoEmpty = NdefMessage(empty.records[0], empty.records[0])
        assertTrue(NdefJson.isWipeMessage(empty))
        assertTrue(NdefJson.isWipeJson(NdefJson.emptyMessageJson()))
        assertFalse(NdefJson.isWipeMessage(twoEmpty))
        assertFalse(NdefJson.isWipeJson(NdefJson.messageToJson(twoEmpty)))
        assertFalse(NdefJson.isWipeJson("not json"))
        assertTrue(NdefJson.isEmptyMessage(twoEmpty))
        assertFalse(NdefJson.isEmptyMessage(NdefMessage(NdefRecord.createUri("https://app.velvotec.dev/"))))
        assertTrue(NdefJson.isEmptyReadError("Must have at least one record"))
        assertFalse(NdefJson.isEmptyReadError("Tag is read-only"))
    }
}
