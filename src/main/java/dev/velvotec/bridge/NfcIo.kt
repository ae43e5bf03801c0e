package dev.velvotec.bridge

import java.io.IOException

/**
 * Shared NFC I/O helpers: transient-error detection, link-lost messages and retry delays.
 */
object NfcIo {
    const val TRANSCEIVE_RETRIES = 5
    const val WIPE_ATTEMPTS = 3

    private const val BASE_RETRY_DELAY_MS = 80L
    private val RF_WORD = Regex("\\brf\\b")

    fun isTransient(error: Throwable?): Boolean {
        if (error == null) return false
        if (error is IOException) return true
        // Any other error counts as transient only when its lowercased message contains one of
        // these fragments, "rf" only as a whole word. A null message never matches.
        val msg = error.message?.lowercase().orEmpty()
        return "transceive" in msg ||
            "tag was lost" in msg ||
            "tag lost" in msg ||
            "connection lost" in msg ||
            RF_WORD.containsMatchIn(msg) ||
            "io error" in msg
    }

    fun linkLostMessage(cause: Throwable?): String {
        val detail = cause?.message?.takeIf { it.isNotBlank() }
        return if (detail != null) {
            "NFC link lost ($detail) \u2014 keep the tag flat on the device"
        } else {
            "NFC link lost \u2014 keep the tag flat on the device"
        }
    }

    /**
     * Linear backoff: attempt 0 waits 80 ms and attempt 4 waits 400 ms.
     */
    fun retryDelayMs(attempt: Int): Long = BASE_RETRY_DELAY_MS * (attempt + 1)
}
