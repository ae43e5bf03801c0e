/*
 * Runs one NFC job at a time (write, scan or wipe) by linking a suspending caller to Android
 * reader-mode tag callbacks. Each public job takes the mutex, moves mode from IDLE to its own
 * value by compare-and-set, stores a pending record holding a CompletableDeferred, enables reader
 * mode and awaits that deferred under a timeout. The callback built in attach dispatches on mode
 * to a handler, which runs the blocking tag I/O on a new thread and completes the deferred.
 * clearPending returns everything to IDLE on every exit, and reader mode is only enabled while an
 * activity is attached.
 */
package dev.velvotec.bridge

import android.app.Activity
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Build
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class NfcSessionManager(private val adapter: NfcAdapter) {
  private val mutex = Mutex()
  /**
   * Atomic because the reader callback reads it while suspending callers change it; it alone
   * decides which handler a discovered tag reaches.
   */
  private val mode = AtomicReference(NfcSessionMode.IDLE)
  /**
   * Keeps a second tag discovery from starting another I/O thread while one is still running; each
   * flag is reset in its thread's finally block and in clearPending.
   */
  private val scanInFlight = AtomicBoolean(false)
  private val wipeInFlight = AtomicBoolean(false)

  private var pendingWrite: PendingWrite? = null
  private var pendingScan: CompletableDeferred<NdefMessage>? = null
  private var pendingWipe: PendingWipe? = null

  /**
   * Written from handler code and read by callers, so it is volatile; the id is copied on store
   * and again on read, so no holder can change the stored bytes.
   */
  @Volatile
  private var lastSeenTagId: ByteArray? = null

  @Volatile
  var onWipeProgress: ((Int, Int) -> Unit)? = null

  private var attachedActivity: Activity? = null
  private var readerCallback: NfcAdapter.ReaderCallback? = null

  fun isBusy(): Boolean = mode.get() != NfcSessionMode.IDLE

  fun lastSeenTagId(): ByteArray? = lastSeenTagId?.copyOf()

  /**
   * Cancelling the pending deferred makes the awaiting write, scan or wipe throw
   * CancellationException; its finally block then runs clearPending again, which is harmless.
   */
  fun cancel() {
    pendingWrite?.deferred?.cancel()
    pendingScan?.cancel()
    pendingWipe?.deferred?.cancel()
    clearPending()
    disableReaderMode()
  }

  fun releaseReaderMode() {
    disableReaderMode()
  }

  suspend fun write(
    messageJson: String,
    overwrite: Boolean,
    timeoutMs: Long = 60_000,
  ) {
    // A second caller suspends here until the current job ends, rather than failing the busy check
    // below.
    mutex.withLock {
      // Parse before claiming the session so a bad message cannot leave it stuck in WRITE
      val message = NdefJson.messageFromJson(messageJson)
      require(mode.compareAndSet(NfcSessionMode.IDLE, NfcSessionMode.WRITE)) {
        "NFC is busy"
      }

      val deferred = CompletableDeferred<Unit>()
      pendingWrite = PendingWrite(message, overwrite, deferred)
      enableReaderMode()

      try {
        // Null here can only mean timeout, because the value is Unit; a deferred completed
        // exceptionally by the handler rethrows from await instead.
        val completed = withTimeoutOrNull(timeoutMs) { deferred.await() }
        checkNotNull(completed) { "Timed out waiting for NFC tag" }
      } finally {
        // Runs on success, failure, timeout and cancellation alike, so the next job's
        // compare-and-set from IDLE can succeed.
        clearPending()
        disableReaderMode()
      }
    }
  }

  suspend fun scan(timeoutMs: Long = 60_000): String {
    return mutex.withLock {
      require(mode.compareAndSet(NfcSessionMode.IDLE, NfcSessionMode.SCAN)) {
        "NFC is busy"
      }

      val deferred = CompletableDeferred<NdefMessage>()
      pendingScan = deferred
      enableReaderMode()

      try {
        // A read message is converted to its JSON string; a null from the timeout becomes
        // IllegalStateException.
        withTimeoutOrNull(timeoutMs) { deferred.await() }?.let(NdefJson::messageToJson)
          ?: throw IllegalStateException("Timed out waiting for NFC tag")
      } finally {
        clearPending()
      }
    }
  }

  suspend fun wipe(
    commands: List<ByteArray>,
    timeoutMs: Long = 120_000,
  ): Int {
    return mutex.withLock {
      require(mode.compareAndSet(NfcSessionMode.IDLE, NfcSessionMode.WIPE)) {
        "NFC is busy"
      }

      val deferred = CompletableDeferred<Int>()
      pendingWipe = PendingWipe(commands, deferred)
      enableReaderMode()

      try {
        // Yields the Int that Type4NdefAccess.wipeFull returned on the successful attempt.
        withTimeoutOrNull(timeoutMs) { deferred.await() }
          ?: throw IllegalStateException("Timed out waiting for NFC tag")
      } finally {
        clearPending()
        disableReaderMode()
      }
    }
  }

  suspend fun fullWipe(
    apduCommands: List<ByteArray>,
    timeoutMs: Long = 120_000,
  ) {
    // Delegates to wipe and drops the returned count.
    wipe(apduCommands, timeoutMs)
  }

  private data class PendingWrite(
    val message: NdefMessage,
    val overwrite: Boolean,
    val deferred: CompletableDeferred<Unit>,
  )

  private data class PendingWipe(
    val commands: List<ByteArray>,
    val deferred: CompletableDeferred<Int>,
  )

  private fun clearPending() {
    mode.set(NfcSessionMode.IDLE)
    scanInFlight.set(false)
    wipeInFlight.set(false)
    pendingWrite = null
    pendingScan = null
    pendingWipe = null
  }

  private fun rememberTag(tag: Tag) {
    lastSeenTagId = tag.id.copyOf()
  }

  fun attach(activity: Activity) {
    // Built here but only handed to the adapter when enableReaderMode runs.
    val callback =
      NfcAdapter.ReaderCallback { tag ->
        when (mode.get()) {
          NfcSessionMode.WRITE -> handleWriteTag(tag)
          NfcSessionMode.SCAN -> handleScanTag(tag)
          NfcSessionMode.WIPE -> handleWipeTag(tag)
          // Tags seen while no job is pending are ignored.
          NfcSessionMode.IDLE -> Unit
        }
      }

    readerCallback = callback
    attachedActivity = activity
  }

  fun detach() {
    cancel()

    attachedActivity = null
    readerCallback = null
  }

  private fun enableReaderMode() {
    val activity = attachedActivity ?: return
    // Polls NFC-A, B and V and skips the platform's NDEF probe; the no-sounds flag only exists
    // from Android Q, so older versions OR in 0.
    val flags =
      NfcAdapter.FLAG_READER_NFC_A or
        NfcAdapter.FLAG_READER_NFC_B or
        NfcAdapter.FLAG_READER_NFC_V or
        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
        (
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
          } else {
            0
          }
        )

    adapter.enableReaderMode(
      activity,
      readerCallback,
      flags,
      Bundle(),
    )
  }

  private fun disableReaderMode() {
    attachedActivity?.let { adapter.disableReaderMode(it) }
  }

  private fun handleWriteTag(tag: Tag) {
    val pending = pendingWrite ?: return
    // A completed deferred means a tag already finished this job, so later taps do nothing.
    if (pending.deferred.isCompleted) {
      return
    }

    // Tag I/O blocks, so it runs off the callback thread; runCatching routes any failure into the
    // deferred, and write rethrows it.
    Thread {
      runCatching {
        writeNdef(tag, pending.message, pending.overwrite)
      }.onSuccess {
        pending.deferred.complete(Unit)
      }.onFailure {
        pending.deferred.completeExceptionally(it)
      }
    }.start()
  }

  private fun handleScanTag(tag: Tag) {
    val pending = pendingScan ?: return
    if (pending.isCompleted) {
      return
    }

    if (!scanInFlight.compareAndSet(false, true)) {
      return
    }

    rememberTag(tag)

    Thread {
      try {
        runCatching {
          readNdef(tag)
        }.onSuccess {
          pending.complete(it)
        }.onFailure {
          // An error that NdefJson classes as an empty read still counts as success, so scan
          // returns the JSON of an empty message.
          if (NdefJson.isEmptyReadError(it.message)) {
            pending.complete(NdefJson.emptyNdefMessage())
          } else {
            pending.completeExceptionally(it)
          }
        }
      } finally {
        scanInFlight.set(false)
      }
    }.start()
  }

  private fun handleWipeTag(tag: Tag) {
    val pending = pendingWipe ?: return
    // Only the in-flight flag gates wipes here; there is no completed-deferred check as in the
    // other handlers.
    if (!wipeInFlight.compareAndSet(false, true)) {
      return
    }

    rememberTag(tag)

    Thread {
      try {
        var lastError: Exception? = null

        // Up to three attempts; only transient errors are retried
        var attempt = 0
        while (attempt < NfcIo.WIPE_ATTEMPTS) {
          val result =
            runCatching {
              Type4NdefAccess.wipeFull(tag, pending.commands, onWipeProgress)
            }
          if (result.isSuccess) {
            pending.deferred.complete(result.getOrThrow())
            // Leaves the thread lambda at once; the finally block still clears wipeInFlight.
            return@Thread
          }
          // A Throwable that is not an Exception casts to null here, which later becomes the
          // generic "Tag wipe failed" error.
          lastError = result.exceptionOrNull() as? Exception

          // Attempts are numbered 0, 1 and 2, so the last one never sleeps. Each retry waits twice
          // retryDelayMs, so the first one waits 160 ms.
          if (NfcIo.isTransient(lastError) && attempt != NfcIo.WIPE_ATTEMPTS - 1) {
            Thread.sleep(NfcIo.retryDelayMs(attempt) * 2)
            attempt++
          } else {
            break
          }
        }

        // Reached after a non-transient error breaks the loop or after the last attempt fails.
        pending.deferred.completeExceptionally(
          lastError ?: IllegalStateException("Tag wipe failed"),
        )
      } finally {
        wipeInFlight.set(false)
      }
    }.start()
  }

  private fun writeNdef(
    tag: Tag,
    message: NdefMessage,
    overwrite: Boolean,
  ) {
    // A wipe message goes to the Type 4 wipe with no extra commands, skipping every NDEF path
    // below.
    if (NdefJson.isWipeMessage(message)) {
      Type4NdefAccess.wipeFull(tag, emptyList(), onWipeProgress)
      return
    }

    // Tried in order: an existing NDEF tag, then a formatable tag that gets the message while
    // formatting, then raw Type 4 access.
    val ndef = Ndef.get(tag)
    if (ndef != null) {
      ndef.connect()
      try {
        // Throws IllegalStateException, which handleWriteTag passes to the deferred.
        check(ndef.isWritable) { "Tag is read-only" }
        ndef.writeNdefMessage(message)
      } finally {
        if (ndef.isConnected) {
          ndef.close()
        }
      }
      return
    }

    val formatable = NdefFormatable.get(tag)
    if (formatable != null) {
      formatable.connect()
      try {
        formatable.format(message)
      } finally {
        if (formatable.isConnected) {
          formatable.close()
        }
      }
      return
    }

    check(Type4NdefAccess.canAccess(tag)) { "Tag does not support NDEF" }
    Type4NdefAccess.write(tag, message)
  }

  private fun readNdef(tag: Tag): NdefMessage {
    val ndef = Ndef.get(tag)
    if (ndef != null) {
      // A failed Ndef read falls through to the Type 4 path below, or is thrown on a tag without it.
      runCatching {
        ndef.connect()
        try {
          // A tag with no stored message gives null, which becomes the empty message.
          ndef.ndefMessage ?: NdefJson.emptyNdefMessage()
        } finally {
          if (ndef.isConnected) {
            ndef.close()
          }
        }
      }.onSuccess {
        // onSuccess is inline, so this return leaves readNdef itself, skipping the Type 4 path.
        return if (NdefJson.isEmptyMessage(it)) {
          NdefJson.emptyNdefMessage()
        } else {
          it
        }
      }.onFailure {
        // When Type 4 access is possible, the Ndef failure is dropped and the read is retried
        // below.
        if (!Type4NdefAccess.canAccess(tag)) throw it
      }
    }

    check(Type4NdefAccess.canAccess(tag)) { "Tag does not support NDEF" }

    return runCatching { Type4NdefAccess.read(tag) }
      .getOrElse {
        // Maps empty-read errors to an empty message, the same rule handleScanTag applies.
        if (NdefJson.isEmptyReadError(it.message)) {
          NdefJson.emptyNdefMessage()
        } else {
          throw it
        }
      }
  }
}
