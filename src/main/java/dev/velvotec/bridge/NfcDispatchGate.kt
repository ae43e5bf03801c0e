/*
 * recordDispatch opens a 60-second window on the elapsed-realtime clock and stores a payload key
 * from NfcPayloadDedupe and a copy of the tag ID. shouldIgnorePassive rejects a passive read
 * inside that window, or one whose tag ID or payload key matches the last dispatch within 60
 * seconds of it.
 */
package dev.velvotec.bridge

import android.os.SystemClock

/**
 * Suppresses passive NFC dispatches for a while after a recorded dispatch,
 * and ignores repeats of the same tag or the same payload within that window.
 */
object NfcDispatchGate {
    private const val SUPPRESS_MS = 60_000L

    @Volatile
    var suppressPassiveUntil: Long = 0L

    @Volatile
    private var lastDispatchedAt: Long = 0L

    @Volatile
    private var lastFingerprint: String? = null

    @Volatile
    private var lastTagId: ByteArray? = null

    fun recordDispatch(json: String, tagId: ByteArray?) {
        lastDispatchedAt = SystemClock.elapsedRealtime()
        suppressPassiveUntil = lastDispatchedAt + SUPPRESS_MS
        lastFingerprint = NfcPayloadDedupe.dedupeKey(json)
        // A null tagId keeps the previously stored ID.
        tagId?.let { lastTagId = it.copyOf() }
    }

    fun shouldSuppressPassive(now: Long = SystemClock.elapsedRealtime()): Boolean =
        now < suppressPassiveUntil

    fun shouldIgnorePassive(json: String, tagId: ByteArray?, fallbackTagId: ByteArray?): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now < suppressPassiveUntil) return true
        // Uses fallbackTagId only when tagId is null.
        val id = tagId ?: fallbackTagId
        if (id != null && lastTagId != null &&
            id.contentEquals(lastTagId) &&
            now - lastDispatchedAt < SUPPRESS_MS
        ) {
            return true
        }
        val fp = NfcPayloadDedupe.dedupeKey(json)
        return fp == lastFingerprint && now - lastDispatchedAt < SUPPRESS_MS
    }
}
