package dev.velvotec.bridge

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSON form of an NDEF message that the page's script and the native side share:
 * `{"records":[{"recordType":"url"|"text"|"mime"|"empty"|…,"data":…}, …]}`. Mime and other
 * records carry their bytes as base64 with `"base64":true`.
 */
object NdefJson {
    private val NO_BYTES = ByteArray(0)
    private val EMPTY_RECORD = NdefRecord(NdefRecord.TNF_EMPTY, NO_BYTES, NO_BYTES, NO_BYTES)

    fun messageToJson(message: NdefMessage): String {
        val records = JSONArray()
        message.records.forEach { records.put(recordToJson(it)) }
        return JSONObject().put("records", records).toString()
    }

    fun messageFromJson(json: String): NdefMessage {
        val records = JSONObject(json).getJSONArray("records")
        return NdefMessage(Array(records.length()) { recordFromJson(records.getJSONObject(it)) })
    }

    fun emptyNdefMessage(): NdefMessage = NdefMessage(EMPTY_RECORD)

    fun emptyMessageJson(): String = messageToJson(emptyNdefMessage())

    fun isEmptyMessage(message: NdefMessage): Boolean =
        message.records.all { it.tnf == NdefRecord.TNF_EMPTY }

    /**
     * The page's own wipe test: exactly one empty record.
     */
    fun isWipeMessage(message: NdefMessage): Boolean =
        message.records.size == 1 && message.records[0].tnf == NdefRecord.TNF_EMPTY

    fun isWipeJson(json: String): Boolean =
        runCatching {
            val records = JSONObject(json).getJSONArray("records")
            records.length() == 1 && records.getJSONObject(0).optString("recordType") == "empty"
        }.getOrDefault(false)

    /**
     * Read errors that mean the tag holds no NDEF message; the page treats the framework's
     * "at least one record" error as an empty reading too.
     */
    fun isEmptyReadError(message: String?): Boolean =
        message != null && message.contains("at least one record", ignoreCase = true)

    private fun recordToJson(record: NdefRecord): JSONObject {
        val json = JSONObject()
        val tnf = record.tnf
        when {
            tnf == NdefRecord.TNF_EMPTY -> json.put("recordType", "empty")
            tnf == NdefRecord.TNF_ABSOLUTE_URI || isWellKnown(record, NdefRecord.RTD_URI) ->
                json.put("recordType", "url").put("data", record.toUri()?.toString().orEmpty())
            isWellKnown(record, NdefRecord.RTD_TEXT) -> json.put("recordType", "text").put("data", textOf(record))
            tnf == NdefRecord.TNF_MIME_MEDIA ->
                json.put("recordType", "mime").put("mediaType", record.toMimeType()).putBytes(record.payload)
            else -> json.put("recordType", otherTypeName(record)).putBytes(record.payload)
        }
        return json
    }

    private fun recordFromJson(json: JSONObject): NdefRecord =
        when (val type = json.getString("recordType")) {
            "empty" -> EMPTY_RECORD
            "url" -> NdefRecord.createUri(json.getString("data"))
            "text" -> NdefRecord.createTextRecord("en", json.getString("data"))
            "mime" -> NdefRecord.createMime(json.getString("mediaType"), dataBytes(json))
            "smart-poster" -> NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, NO_BYTES, dataBytes(json))
            else -> when {
                // Web NFC names local (well-known) types ":type" and external types "domain:type".
                type.startsWith(":") ->
                    NdefRecord(NdefRecord.TNF_WELL_KNOWN, type.substring(1).toByteArray(), NO_BYTES, dataBytes(json))
                ':' in type -> NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, type.toByteArray(), NO_BYTES, dataBytes(json))
                else -> NdefRecord(NdefRecord.TNF_UNKNOWN, NO_BYTES, NO_BYTES, dataBytes(json))
            }
        }

    private fun otherTypeName(record: NdefRecord): String =
        when (record.tnf) {
            NdefRecord.TNF_EXTERNAL_TYPE -> String(record.type)
            NdefRecord.TNF_WELL_KNOWN ->
                if (record.type.contentEquals(NdefRecord.RTD_SMART_POSTER)) "smart-poster" else ":" + String(record.type)
            else -> "unknown"
        }

    private fun isWellKnown(record: NdefRecord, type: ByteArray): Boolean =
        record.tnf == NdefRecord.TNF_WELL_KNOWN && record.type.contentEquals(type)

    /**
     * Text payload: a status byte (bit 7 set for UTF-16, bits 0-5 the language code's length),
     * the language code, then the text.
     */
    private fun textOf(record: NdefRecord): String {
        val payload = record.payload
        val status = payload[0].toInt()
        val langLength = status and 0x3F
        val charset = if (status and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8
        return String(payload, 1 + langLength, payload.size - 1 - langLength, charset)
    }

    private fun JSONObject.putBytes(bytes: ByteArray): JSONObject =
        put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)).put("base64", true)

    private fun dataBytes(json: JSONObject): ByteArray {
        val data = json.optString("data")
        return if (json.optBoolean("base64")) Base64.decode(data, Base64.DEFAULT) else data.toByteArray()
    }
}
