/*
 * Connects a WebView page to native NFC scanning, NDEF writing and full tag wiping. POLYFILL_JS
 * defines an NDEFReader in the page whose write and scan calls reach this object's
 * @JavascriptInterface methods through window.VelvoTecBridge. Those methods run the NFC work in
 * the supplied coroutine scope and answer by posting JavaScript calls back into the WebView.
 * Writes and wipes are matched to waiting promises by a string request id. Scan results go to the
 * onScanResult callback, while tag payloads reach the page's delivery and dedupe logic through
 * dispatchTagPayload. If window.VelvoTecBridge is missing, the script's write throws "Native NFC
 * bridge unavailable", so this object has to be exposed under INTERFACE_NAME before the page
 * writes.
 */
package dev.velvotec.bridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * wipeCommands is handed unchanged to every nfc.fullWipe call, whether it comes from fullWipeAsync
 * or from a wipe-shaped writeNdefAsync message. onScanResult receives either the scan JSON or
 * NdefJson.emptyMessageJson(); by default it does nothing. webView is only touched inside post
 * blocks.
 */
class VelvoTecJsBridge(
    private val scope: CoroutineScope,
    private val nfc: NfcSessionManager,
    private val webView: WebView,
    private val wipeCommands: List<ByteArray> = emptyList(),
    private val onScanResult: (String) -> Unit = {},
) {
    // POLYFILL_JS installs itself at most once, guarded by window.__velvoTecBridgeInstalled.
    // NDEFReader.write stores each promise's resolve and reject in writeWaiters under an
    // increasing numeric id, then waits for native code to call __velvoTecResolveWrite or
    // __velvoTecRejectWrite with that id. scan stores the reader as activeScanReader and calls
    // startScan, and an abort clears the reader and calls cancelNfc. Tag JSON arrives through
    // __velvoTecDeliverTag, which deserializes the records and routes them in this order: the
    // active reader's "reading" event, then a pgp-nfc-card element's ingestNfcRecords, then a
    // document "velvotec-tag" CustomEvent.
    companion object {
        /**
         * The script reaches native code only through window.VelvoTecBridge. Every startScan,
         * writeNdefAsync, fullWipeAsync and cancelNfc call from the page depends on this object
         * being exposed under exactly this name.
         */
        const val INTERFACE_NAME = "VelvoTecBridge"

        const val EMPTY_TAG_MESSAGE =
            "NFC NDEF Tag is empty - write a new tag."

        /** Script that installs an NDEFReader backed by the native bridge, plus tag overlays. */
        val POLYFILL_JS = """(function () {
  if (window.__velvoTecBridgeInstalled) return;
  window.__velvoTecBridgeInstalled = true;

  const writeWaiters = new Map();
  let writeId = 0;
  let activeScanReader = null;
  let lastTagFingerprint = "";
  let lastTagAt = 0;
  let deliverInFlight = false;
  let suppressPassiveUntil = 0;
  const TAG_DEDUPE_MS = 60000;

  window.__velvoTecMarkScanDelivered = function () {
    suppressPassiveUntil = Date.now() + TAG_DEDUPE_MS;
  };

  window.showNfcRemoveCardOverlay = function (title) {
    const heading = title || "Tag Read";
    let overlay = document.getElementById("nfc-remove-overlay");
    if (!overlay) {
      overlay = document.createElement("div");
      overlay.id = "nfc-remove-overlay";
      overlay.className = "nfc-remove-overlay";
      overlay.setAttribute("role", "alertdialog");
      overlay.innerHTML =
        '<div class="nfc-remove-card">' +
        '<p class="nfc-remove-line1"></p>' +
        '<p class="nfc-remove-line2">Remove Card</p>' +
        '<button type="button" class="nfc-remove-dismiss">OK</button>' +
        "</div>";
      overlay.addEventListener("click", function (event) {
        const t = event.target;
        if (
          t === overlay ||
          (t && t.classList && t.classList.contains("nfc-remove-dismiss"))
        ) {
          overlay.hidden = true;
        }
      });
      if (!document.getElementById("nfc-remove-overlay-styles")) {
        const style = document.createElement("style");
        style.id = "nfc-remove-overlay-styles";
        style.textContent =
          ".nfc-remove-overlay{position:fixed;inset:0;z-index:10000;display:flex;" +
          "align-items:center;justify-content:center;padding:1.5rem;" +
          "background:rgb(15 23 42 / 0.58);backdrop-filter:blur(4px)}" +
          ".nfc-remove-overlay[hidden]{display:none}" +
          ".nfc-remove-card{background:#fff;border-radius:16px;padding:2rem 2.25rem 1.5rem;" +
          "text-align:center;box-shadow:0 20px 40px rgb(15 23 42 / 28%);max-width:18rem;width:100%}" +
          ".nfc-remove-line1{margin:0;font-size:1.5rem;font-weight:700;color:#0f172a}" +
          ".nfc-remove-line2{margin:0.45rem 0 0;font-size:1.125rem;font-weight:600;color:#2563eb}" +
          ".nfc-remove-dismiss{margin-top:1.25rem;font:inherit;font-size:0.9375rem;font-weight:600;" +
          "padding:0.5rem 1.25rem;border:none;border-radius:8px;background:#0f172a;color:#fff}";
        document.head.appendChild(style);
      }
      document.body.appendChild(overlay);
    }
    const line1 = overlay.querySelector(".nfc-remove-line1");
    if (line1) line1.textContent = heading;
    overlay.hidden = false;
  };

  window.hideNfcRemoveCardOverlay = function () {
    const overlay = document.getElementById("nfc-remove-overlay");
    if (overlay) overlay.hidden = true;
  };

  window.showNfcWipingOverlay = function () {
    let overlay = document.getElementById("nfc-wipe-overlay");
    if (!overlay) {
      overlay = document.createElement("div");
      overlay.id = "nfc-wipe-overlay";
      overlay.className = "nfc-wipe-overlay";
      overlay.setAttribute("role", "alertdialog");
      overlay.innerHTML =
        '<div class="nfc-wipe-card">' +
        '<p class="nfc-wipe-line1">Wiping Tag</p>' +
        '<p class="nfc-wipe-line2">Keep card on device</p>' +
        '<div class="nfc-wipe-bar"><div class="nfc-wipe-bar-fill"></div></div>' +
        '<p class="nfc-wipe-percent">0%</p>' +
        "</div>";
      if (!document.getElementById("nfc-wipe-overlay-styles")) {
        const style = document.createElement("style");
        style.id = "nfc-wipe-overlay-styles";
        style.textContent =
          ".nfc-wipe-overlay{position:fixed;inset:0;z-index:10001;display:flex;" +
          "align-items:center;justify-content:center;padding:1.5rem;" +
          "background:rgb(15 23 42 / 0.58);backdrop-filter:blur(4px)}" +
          ".nfc-wipe-overlay[hidden]{display:none}" +
          ".nfc-wipe-card{background:#fff;border-radius:16px;padding:2rem 2.25rem 1.5rem;" +
          "text-align:center;box-shadow:0 20px 40px rgb(15 23 42 / 28%);max-width:18rem;width:100%}" +
          ".nfc-wipe-line1{margin:0;font-size:1.5rem;font-weight:700;color:#0f172a}" +
          ".nfc-wipe-line2{margin:0.45rem 0 1rem;font-size:1rem;font-weight:600;color:#2563eb}" +
          ".nfc-wipe-bar{height:8px;border-radius:999px;background:#e2e8f0;overflow:hidden}" +
          ".nfc-wipe-bar-fill{height:100%;width:0;background:#2563eb;transition:width 0.15s ease}" +
          ".nfc-wipe-percent{margin:0.75rem 0 0;font-size:0.9375rem;font-weight:600;color:#475569}";
        document.head.appendChild(style);
      }
      document.body.appendChild(overlay);
    }
    const fill = overlay.querySelector(".nfc-wipe-bar-fill");
    const percent = overlay.querySelector(".nfc-wipe-percent");
    if (fill) fill.style.width = "0%";
    if (percent) percent.textContent = "0%";
    overlay.hidden = false;
  };

  window.hideNfcWipingOverlay = function () {
    const overlay = document.getElementById("nfc-wipe-overlay");
    if (overlay) overlay.hidden = true;
  };

  window.__velvoTecWipeProgress = function (bytesDone, totalBytes) {
    const total = totalBytes > 0 ? totalBytes : 1;
    const pct = Math.min(100, Math.round((bytesDone * 100) / total));
    const overlay = document.getElementById("nfc-wipe-overlay");
    if (!overlay || overlay.hidden) {
      window.showNfcWipingOverlay?.();
    }
    const fill = document.querySelector("#nfc-wipe-overlay .nfc-wipe-bar-fill");
    const label = document.querySelector("#nfc-wipe-overlay .nfc-wipe-percent");
    if (fill) fill.style.width = pct + "%";
    if (label) label.textContent = pct + "%";
  };

  let lastNfcDingAt = 0;
  window.playNfcDing = function () {
    const now = Date.now();
    if (now - lastNfcDingAt < 400) return;
    lastNfcDingAt = now;
    try {
      const AudioCtx = window.AudioContext || window.webkitAudioContext;
      if (!AudioCtx) return;
      const ctx = new AudioCtx();
      const tone = function (freq, start, duration) {
        const osc = ctx.createOscillator();
        const gain = ctx.createGain();
        osc.type = "sine";
        osc.frequency.value = freq;
        gain.gain.setValueAtTime(0.0001, start);
        gain.gain.exponentialRampToValueAtTime(0.28, start + 0.012);
        gain.gain.exponentialRampToValueAtTime(0.0001, start + duration);
        osc.connect(gain);
        gain.connect(ctx.destination);
        osc.start(start);
        osc.stop(start + duration);
      };
      const t = ctx.currentTime;
      tone(1046.5, t, 0.16);
      tone(1318.5, t + 0.09, 0.26);
      window.setTimeout(function () {
        ctx.close().catch(function () {});
      }, 500);
    } catch (e) {}
  };

  function tagFingerprintFromJson(json) {
    try {
      const payload = JSON.parse(json);
      return (payload.records || [])
        .map((record) => {
          if (record.recordType === "url") {
            return "url:" + record.data;
          }
          if (record.recordType === "mime") {
            return "mime:" + (record.mediaType || "") + ":" + (record.data || "").length;
          }
          if (record.recordType === "empty") return "empty";
          return record.recordType + ":" + (record.data || "").length;
        })
        .join("|");
    } catch {
      return json;
    }
  }

  function tagDedupeKey(json) {
    try {
      const payload = JSON.parse(json);
      for (const record of payload.records || []) {
        if (record.recordType === "url" && record.data) {
          return "url:" + record.data;
        }
      }
      return tagFingerprintFromJson(json);
    } catch {
      return json;
    }
  }

  window.__velvoTecResolveWrite = function (id) {
    const w = writeWaiters.get(id);
    if (w) {
      writeWaiters.delete(id);
      w.resolve();
    }
    const title = window.__velvoTecPendingWriteOverlay || "Tag Written";
    delete window.__velvoTecPendingWriteOverlay;
    window.playNfcDing?.();
    window.showNfcRemoveCardOverlay?.(title);
  };

  window.__velvoTecRejectWrite = function (id, message) {
    const w = writeWaiters.get(id);
    if (w) {
      writeWaiters.delete(id);
      w.reject(new Error(message));
    }
  };

  function bytesToBase64(bytes) {
    let binary = "";
    const chunk = 0x8000;
    for (let i = 0; i < bytes.length; i += chunk) {
      binary += String.fromCharCode.apply(
        null,
        bytes.subarray(i, i + chunk)
      );
    }
    return btoa(binary);
  }

  function recordDataBytes(record) {
    if (!record) return new Uint8Array(0);
    if (record.data instanceof ArrayBuffer) return new Uint8Array(record.data);
    if (record.data instanceof Uint8Array) return record.data;
    if (typeof record.data === "string") return new TextEncoder().encode(record.data);
    return new Uint8Array(0);
  }

  function deserializeRecord(obj) {
    const record = { recordType: obj.recordType };
    if (obj.recordType === "url") {
      const url = String(obj.data ?? "");
      record.url = url;
      record.data = url;
    } else if (obj.recordType === "text") {
      record.data = obj.data;
    } else if (obj.recordType === "mime") {
      record.mediaType = obj.mediaType;
      const raw = atob(obj.data || "");
      const bytes = new Uint8Array(raw.length);
      for (let i = 0; i < raw.length; i++) bytes[i] = raw.charCodeAt(i);
      record.data = bytes.buffer;
    }
    return record;
  }

  function serializeMessage(message) {
    const records = (message.records || []).map((r) => {
      if (r.recordType === "empty") {
        return { recordType: "empty" };
      }
      if (r.recordType === "url" || r.recordType === "text") {
        return { recordType: r.recordType, data: String(r.data ?? "") };
      }
      if (r.recordType === "mime") {
        const bytes = recordDataBytes(r);
        return {
          recordType: "mime",
          mediaType: r.mediaType || "application/octet-stream",
          data: bytesToBase64(bytes),
          base64: true,
        };
      }
      return {
        recordType: r.recordType || "unknown",
        data: bytesToBase64(recordDataBytes(r)),
        base64: true,
      };
    });
    return JSON.stringify({ records });
  }

  class NDEFReader extends EventTarget {
    async write(message, options) {
      if (!window.$INTERFACE_NAME) {
        throw new Error("Native NFC bridge unavailable");
      }
      const records = message.records || [];
      const isWipe =
        records.length === 1 && records[0].recordType === "empty";
      window.__velvoTecPendingWriteOverlay = isWipe ? "Tag Wiped" : "Tag Written";
      const id = String(++writeId);
      await new Promise((resolve, reject) => {
        writeWaiters.set(id, { resolve, reject });
        if (isWipe && window.$INTERFACE_NAME.fullWipeAsync) {
          window.$INTERFACE_NAME.fullWipeAsync(id);
        } else {
          window.$INTERFACE_NAME.writeNdefAsync(
            id,
            serializeMessage(message),
            options?.overwrite === true
          );
        }
      });
    }

    async scan(options) {
      const signal = options?.signal;
      if (signal?.aborted) {
        throw new DOMException("Aborted", "AbortError");
      }
      activeScanReader = this;
      const onAbort = () => {
        activeScanReader = null;
        window.$INTERFACE_NAME?.cancelNfc();
      };
      signal?.addEventListener("abort", onAbort, { once: true });
      window.$INTERFACE_NAME.startScan();
    }
  }

  function isEmptyNdefRecords(records) {
    return (
      !records?.length ||
      records.every((record) => record.recordType === "empty")
    );
  }

  function deliverEmptyTag() {
    const reader = activeScanReader;
    if (reader) {
      activeScanReader = null;
      window.$INTERFACE_NAME?.cancelNfc();
      reader.dispatchEvent(
        Object.assign(new Event("reading"), {
          message: { records: [], empty: true },
        })
      );
      return;
    }
    const card = document.querySelector("pgp-nfc-card");
    if (card && typeof card.ingestNfcRecords === "function") {
      card.ingestNfcRecords([], { force: true });
      return;
    }
    document.dispatchEvent(
      new CustomEvent("velvotec-tag", { detail: { records: [], empty: true } })
    );
  }

  function deliverTagRecords(records) {
    if (isEmptyNdefRecords(records)) {
      deliverEmptyTag();
      return;
    }
    window.playNfcDing?.();
    const reader = activeScanReader;
    if (reader) {
      activeScanReader = null;
      window.$INTERFACE_NAME?.cancelNfc();
      reader.dispatchEvent(
        Object.assign(new Event("reading"), {
          message: { records },
        })
      );
      return;
    }
    const card = document.querySelector("pgp-nfc-card");
    if (card && typeof card.ingestNfcRecords === "function") {
      card.ingestNfcRecords(records);
      return;
    }
    document.dispatchEvent(
      new CustomEvent("velvotec-tag", { detail: { records } })
    );
    window.showNfcRemoveCardOverlay?.();
  }

  window.__velvoTecDeliverTag = function (json) {
    const now = Date.now();
    const key = tagDedupeKey(json);
    const isActiveScan = activeScanReader != null;
    if (
      !isActiveScan &&
      (now < suppressPassiveUntil ||
        deliverInFlight ||
        (key === lastTagFingerprint && now - lastTagAt < TAG_DEDUPE_MS))
    ) {
      return;
    }
    deliverInFlight = true;
    lastTagFingerprint = key;
    lastTagAt = now;
    if (isActiveScan) {
      suppressPassiveUntil = now + TAG_DEDUPE_MS;
    }
    try {
      const payload = JSON.parse(json);
      const records = (payload.records || []).map(deserializeRecord);
      deliverTagRecords(records);
    } catch (e) {
      const reader = activeScanReader;
      if (reader) {
        activeScanReader = null;
        reader.dispatchEvent(new Event("readingerror"));
      }
    } finally {
      deliverInFlight = false;
    }
  };

  window.__velvoTecOnTagRead = window.__velvoTecDeliverTag;

  window.__velvoTecOnReadingError = function (message) {
    const reader = activeScanReader;
    if (!reader) return;
    activeScanReader = null;
    const msg = message || "Cannot read NFC tag.";
    if (/at least one record/i.test(msg)) {
      reader.dispatchEvent(
        Object.assign(new Event("reading"), {
          message: { records: [], empty: true },
        })
      );
      return;
    }
    reader.dispatchEvent(
      Object.assign(new Event("readingerror"), {
        message: msg,
      })
    );
  };

  window.NDEFReader = NDEFReader;
})();""".replace("\$INTERFACE_NAME", INTERFACE_NAME)
    }

    @JavascriptInterface
    fun isNfcAvailable(): Boolean = true

    @JavascriptInterface
    fun isFullWipeAvailable(): Boolean = true

    // The page calls this from NDEFReader.scan after it has recorded activeScanReader. The NFC
    // work is launched in scope, so the call returns at once. The scan JSON is not sent to the
    // page here; it goes to onScanResult, and the page only receives it if that callback feeds it
    // to dispatchTagPayload.
    @JavascriptInterface
    fun startScan() {
        scope.launch {
            try {
                // runCatching turns any exception from nfc.scan into the onFailure branch, so a
                // failed scan never leaves the coroutine as an exception.
                runCatching { nfc.scan() }.fold(
                    onSuccess = { json -> onScanResult(json) },
                    onFailure = { err ->
                        val msg = err.message ?: "Scan failed"
                        if (NdefJson.isEmptyReadError(msg)) {
                            // A read that fails only because the tag holds no NDEF data is
                            // reported as an ordinary empty result, so the caller treats a blank
                            // tag as read rather than as an error.
                            onScanResult(NdefJson.emptyMessageJson())
                        } else {
                            // On the page side this only has an effect while a scan reader is
                            // waiting. A message matching "at least one record" is turned into a
                            // "reading" event with empty records; any other message becomes a
                            // "readingerror" event carrying the text.
                            dispatchReadingError(msg)
                        }
                    },
                )
            } finally {
                // This runs after success, after either failure branch and on cancellation, so
                // reader mode is released every time the scan coroutine ends.
                nfc.releaseReaderMode()
            }
        }
    }

    // The page computes min(100, round(bytesDone*100/total)) and treats totalBytes <= 0 as 1. For
    // example, 48 of 192 bytes gives 25%. If the wiping overlay is hidden, it is shown again
    // before the bar is updated.
    fun dispatchWipeProgress(bytesDone: Int, totalBytes: Int) {
        // evaluateJavascript has to run on the WebView's UI thread, while callers here run in
        // scope or on the bridge thread. post queues the call, and the posted scripts run in the
        // order they were posted.
        webView.post {
            webView.evaluateJavascript(
                "window.__velvoTecWipeProgress($bytesDone,$totalBytes);",
                null,
            )
        }
    }

    fun showWipingOverlay() {
        webView.post {
            webView.evaluateJavascript("window.showNfcWipingOverlay?.();", null)
        }
    }

    fun hideWipingOverlay() {
        webView.post {
            webView.evaluateJavascript("window.hideNfcWipingOverlay?.();", null)
        }
    }

    // The page calls this instead of writeNdefAsync when a write message is exactly one "empty"
    // record. Before calling, it sets the pending overlay title to "Tag Wiped".
    @JavascriptInterface
    fun fullWipeAsync(requestId: String) {
        scope.launch {
            // The callback is installed before fullWipe starts so progress is reported from the
            // first chunk on. It is cleared afterwards, on failure too because runCatching absorbs
            // the exception, so later work does not drive this overlay.
            nfc.onWipeProgress = { done, total ->
                dispatchWipeProgress(done, total)
            }
            // The overlay is posted before the wipe starts, so it appears ahead of any progress
            // script queued by the callback.
            showWipingOverlay()
            val wipeResult = runCatching { nfc.fullWipe(wipeCommands) }
            nfc.onWipeProgress = null
            // Hidden before the promise settles. On success __velvoTecResolveWrite then plays the
            // ding and shows the "Tag Wiped" remove-card overlay.
            hideWipingOverlay()
            // The script settles the promise stored under requestId. On resolve the page plays the
            // ding and shows the remove-card overlay with the pending title. On reject it rejects
            // with an Error holding msg and shows no overlay.
            val js =
                if (wipeResult.isSuccess) {
                    "window.__velvoTecResolveWrite('$requestId');"
                } else {
                    // A failure without a message still rejects the promise, using this fixed
                    // text. JSONObject.quote turns msg into a quoted, escaped JavaScript string
                    // literal.
                    val msg = wipeResult.exceptionOrNull()?.message ?: "Wipe failed"
                    "window.__velvoTecRejectWrite('$requestId', ${JSONObject.quote(msg)});"
                }
            // This is posted after hideWipingOverlay's script, so the overlay is hidden before the
            // promise settles.
            webView.post {
                webView.evaluateJavascript(js, null)
            }
        }
    }

    // messageJson comes from the page's serializeMessage. url and text records carry string data;
    // mime and other records carry base64 data with base64:true; empty records carry only their
    // type. overwrite is true only when the page passed options.overwrite === true.
    @JavascriptInterface
    fun writeNdefAsync(
        requestId: String,
        messageJson: String,
        overwrite: Boolean,
    ) {
        scope.launch {
            val writeResult =
                if (NdefJson.isWipeJson(messageJson)) {
                    // When NdefJson.isWipeJson accepts the message, it is wiped with the same
                    // commands as fullWipeAsync, but without a progress callback or the wiping
                    // overlay.
                    runCatching { nfc.fullWipe(wipeCommands) }
                } else {
                    // Exceptions from write are caught here and become a rejected promise rather
                    // than escaping scope.
                    runCatching { nfc.write(messageJson, overwrite) }
                }
            // Here the promise is settled in the same way as in fullWipeAsync. A success shows the
            // "Tag Written" or "Tag Wiped" overlay, depending on the title the page set before the
            // call.
            val js =
                if (writeResult.isSuccess) {
                    "window.__velvoTecResolveWrite('$requestId');"
                } else {
                    val msg = writeResult.exceptionOrNull()?.message ?: "Write failed"
                    "window.__velvoTecRejectWrite('$requestId', ${JSONObject.quote(msg)});"
                }
            webView.post {
                webView.evaluateJavascript(js, null)
            }
        }
    }

    // The page calls this when a scan's abort signal fires and again after a tag has been handed
    // to the active reader. It calls nfc directly on the calling thread rather than launching in
    // scope.
    @JavascriptInterface
    fun cancelNfc() {
        nfc.cancel()
    }

    // The page drops a delivery when no scan reader is waiting and any of these holds: the
    // suppress window is still open, another delivery is still in progress, or the dedupe key
    // matches the last one within 60000 ms. The key is the first url record's data, or else a
    // fingerprint built from record types and data lengths. Deliveries to a waiting reader are
    // never dropped, and they open a 60000 ms suppress window.
    fun dispatchTagPayload(json: String, userScan: Boolean = false) {
        webView.post {
            if (userScan) {
                // This opens the 60000 ms suppress window before the payload is delivered, in the
                // same posted block, so passive deliveries are ignored from then on unless a scan
                // reader is waiting.
                webView.evaluateJavascript("window.__velvoTecMarkScanDelivered();", null)
            }
            // The JSON is passed as a quoted string literal, and the page runs JSON.parse on it
            // again. If parsing fails, a waiting reader gets a "readingerror" event.
            webView.evaluateJavascript(
                "window.__velvoTecDeliverTag(${JSONObject.quote(json)});",
                null,
            )
        }
    }

    private fun dispatchTagRead(json: String) {
        dispatchTagPayload(json, userScan = false)
    }

    // This is used for scan failures that are not empty-tag reads. It is posted like the other
    // scripts because evaluateJavascript needs the UI thread.
    private fun dispatchReadingError(message: String) {
        webView.post {
            webView.evaluateJavascript(
                "window.__velvoTecOnReadingError(${JSONObject.quote(message)});",
                null,
            )
        }
    }
}
