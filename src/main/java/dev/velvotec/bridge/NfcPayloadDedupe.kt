/*
 * Turns an NDEF JSON payload into a key for spotting repeats: the first non-empty url record wins
 * as "url:<data>", otherwise every record is summarised in order. Parse errors never escape; the
 * URL search gives null and the summary falls back to the raw JSON.
 */
package dev.velvotec.bridge

import org.json.JSONObject

/** Collapses duplicate NDEF payloads (URL-first key + full fingerprint fallback). */
object NfcPayloadDedupe {
    fun dedupeKey(json: String): String {
        urlFromJson(json)?.let { return "url:$it" }
        return fullFingerprint(json)
    }

    fun urlFromJson(json: String): String? {
        return try {
            val records = JSONObject(json).getJSONArray("records")
            for (i in 0 until records.length()) {
                val r = records.getJSONObject(i)
                // A record without recordType throws here and ends the search with null.
                if (r.getString("recordType") == "url") {
                    val data = r.optString("data", "")
                    if (data.isNotEmpty()) return data
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    private fun fullFingerprint(json: String): String =
        try {
            val records = JSONObject(json).getJSONArray("records")
            buildString {
                for (i in 0 until records.length()) {
                    // For example, a text/plain mime record with 5-character data followed by an
                    // empty record gives "mime:text/plain:5|empty".
                    if (i > 0) append('|')
                    val r = records.getJSONObject(i)
                    when (r.getString("recordType")) {
                        "url" -> append("url:").append(r.getString("data"))
                        "mime" -> {
                            append("mime:").append(r.getString("mediaType"))
                            // Only the data length is kept, so two mime payloads of the same type
                            // and size share a key.
                            append(':').append(r.getString("data").length)
                        }
                        "empty" -> append("empty")
                        else -> {
                            append(r.optString("recordType"))
                            append(':').append(r.optString("data").length)
                        }
                    }
                }
            }
        } catch (_: Exception) {
            json
        }
}
