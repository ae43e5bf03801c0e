package dev.velvotec.bridge

import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.IsoDep
import java.io.IOException

/**
 * Reads, writes and wipes the NDEF file of ISO-DEP (Type 4) tags.
 */
object Type4NdefAccess {
    private const val SAFE_CHUNK = 123
    private const val CC_TLV_OFFSET = 7

    fun canAccess(tag: Tag): Boolean = IsoDep.get(tag) != null

    fun read(tag: Tag): NdefMessage =
        withIsoDep(tag) { session ->
            session.selectNdefApplication()
            val cc = session.readCcFile()
            val maxRead = safeReadChunk(cc)

            session.selectNdefFile()
            val header = session.transceive(readBinary(0, 2))
            val len = ((header[0].toInt() and 0xFF) shl 8) or (header[1].toInt() and 0xFF)
            if (len == 0) {
                NdefJson.emptyNdefMessage()
            } else {
                NdefMessage(readFileRange(session, 2, len, maxRead))
            }
        }

    fun write(tag: Tag, message: NdefMessage) {
        if (NdefJson.isWipeMessage(message)) {
            wipe(tag)
            return
        }

        val body = message.toByteArray()
        val ndefFile = ByteArray(2 + body.size)
        ndefFile[0] = ((body.size shr 8) and 0xFF).toByte()
        ndefFile[1] = (body.size and 0xFF).toByte()
        System.arraycopy(body, 0, ndefFile, 2, body.size)

        withIsoDep(tag) { session ->
            session.selectNdefApplication()
            session.readCcFile()
            session.selectNdefFile()
            writeFile(session, ndefFile, SAFE_CHUNK)
        }
    }

    fun wipe(tag: Tag) {
        wipeFull(tag, emptyList(), null)
    }

    /**
     * Clears the NDEF file: runs the UPDATE BINARY commands found in [apduCommands], or zeroes
     * the whole file when there are none, then sets the NDEF length to 0.
     *
     * @param apduCommands APDUs to pick the UPDATE BINARY commands from.
     * @param onProgress called with (bytesWritten, totalBytes) as the file is cleared.
     * @return the NDEF file size taken from the CC file.
     */
    fun wipeFull(
        tag: Tag,
        apduCommands: List<ByteArray>,
        onProgress: ((Int, Int) -> Unit)? = null,
    ): Int =
        withIsoDep(tag) { session ->
            session.selectNdefApplication()
            val cc = session.readCcFile()
            val totalFileSize = maxNdefFileSizeFromCc(cc)
            session.selectNdefFile()

            val wipeCommands = WipeScript.wipeUpdateCommands(apduCommands)
            onProgress?.invoke(0, totalFileSize)

            if (wipeCommands.isNotEmpty()) {
                runUpdateCommands(session, wipeCommands, totalFileSize, onProgress)
            } else {
                zeroNdefFile(session, totalFileSize, onProgress)
            }

            session.transceive(updateBinary(0, byteArrayOf(0, 0)))
            onProgress?.invoke(totalFileSize, totalFileSize)
            totalFileSize
        }

    private fun zeroNdefFile(
        session: Iso4Session,
        totalFileSize: Int,
        onProgress: ((Int, Int) -> Unit)?,
    ) {
        val zeroBody = ByteArray(totalFileSize)
        writeFile(session, zeroBody, SAFE_CHUNK) { written ->
            onProgress?.invoke(written.coerceAtMost(totalFileSize), totalFileSize)
        }
    }

    private fun runUpdateCommands(
        session: Iso4Session,
        commands: List<ByteArray>,
        totalFileSize: Int,
        onProgress: ((Int, Int) -> Unit)?,
    ) {
        commands.forEachIndexed { index, apdu ->
            transceiveUpdate(session, apdu)
            val end = updateBinaryEndOffset(apdu)
            onProgress?.invoke(end.coerceAtMost(totalFileSize), totalFileSize)
            if (index == commands.lastIndex && end < totalFileSize) {
                onProgress?.invoke(totalFileSize, totalFileSize)
            }
            if (index < commands.lastIndex) {
                Thread.sleep(INTER_COMMAND_DELAY_MS)
            }
        }
    }

    private fun updateBinaryEndOffset(apdu: ByteArray): Int {
        if (apdu.size < 5) return 0
        val p1p2 = ((apdu[2].toInt() and 0xFF) shl 8) or (apdu[3].toInt() and 0xFF)
        val len = apdu[4].toInt() and 0xFF
        return p1p2 + len
    }

    private fun <T> withIsoDep(tag: Tag, block: (Iso4Session) -> T): T {
        val iso = IsoDep.get(tag) ?: error("Tag does not support ISO-DEP (Type 4)")
        iso.connect()
        val session = Iso4Session(iso)
        try {
            return block(session)
        } finally {
            if (iso.isConnected) {
                iso.close()
            }
        }
    }

    private fun readBinary(offset: Int, length: Int): ByteArray {
        require(length in 1..255) { "READ BINARY length must be 1..255, got $length" }
        return byteArrayOf(0x00, 0xB0.toByte(), ((offset shr 8) and 0xFF).toByte(), (offset and 0xFF).toByte(), length.toByte())
    }

    private fun readFileRange(session: Iso4Session, offset: Int, length: Int, maxReadChunk: Int): ByteArray {
        val out = ByteArray(length)
        var read = 0
        while (read < length) {
            val chunk = (length - read).coerceAtMost(maxReadChunk)
            val data = readBinaryChunk(session, offset + read, chunk, maxReadChunk)
            System.arraycopy(data, 0, out, read, data.size)
            read += data.size
        }
        return out
    }

    private fun readBinaryChunk(
        session: Iso4Session,
        offset: Int,
        desired: Int,
        maxReadChunk: Int,
    ): ByteArray {
        var n = desired.coerceAtMost(maxReadChunk)
        while (n > 0) {
            try {
                return session.transceive(readBinary(offset, n))
            } catch (e: Exception) {
                val msg = e.message.orEmpty()
                if (msg.contains("6700") && n > 1) {
                    n /= 2
                    continue
                }
                throw e
            }
        }
        error("NFC read failed at offset $offset")
    }

    private fun updateBinary(offset: Int, data: ByteArray): ByteArray {
        require(data.size in 1..255) { "UPDATE BINARY data must be 1..255 bytes" }
        val apdu = ByteArray(5 + data.size)
        apdu[0] = 0x00
        apdu[1] = 0xD6.toByte()
        apdu[2] = ((offset shr 8) and 0xFF).toByte()
        apdu[3] = (offset and 0xFF).toByte()
        apdu[4] = (data.size and 0xFF).toByte()
        System.arraycopy(data, 0, apdu, 5, data.size)
        return apdu
    }

    private fun writeFile(
        session: Iso4Session,
        payload: ByteArray,
        maxWriteChunk: Int,
        onChunkWritten: ((Int) -> Unit)? = null,
    ) {
        var offset = 0
        while (offset < payload.size) {
            val chunkLen = (payload.size - offset).coerceAtMost(maxWriteChunk)
            writeDataAtOffset(session, offset, payload.copyOfRange(offset, offset + chunkLen))
            offset += chunkLen
            onChunkWritten?.invoke(offset)
        }
    }

    private fun transceiveUpdate(session: Iso4Session, apdu: ByteArray) {
        if (apdu.size < 5 || (apdu[1].toInt() and 0xFF) != 0xD6) {
            session.transceive(apdu)
            return
        }
        try {
            session.transceive(apdu)
        } catch (e: Exception) {
            if (!(e.message.orEmpty().contains("6700"))) {
                throw e
            }
            val offset = ((apdu[2].toInt() and 0xFF) shl 8) or (apdu[3].toInt() and 0xFF)
            val dataLen = apdu[4].toInt() and 0xFF
            if (apdu.size >= 5 + dataLen) {
                writeDataAtOffset(session, offset, apdu.copyOfRange(5, 5 + dataLen))
            } else {
                throw e
            }
        }
    }

    private fun writeDataAtOffset(session: Iso4Session, offset: Int, data: ByteArray) {
        var written = 0
        while (written < data.size) {
            var chunkLen = (data.size - written).coerceAtMost(SAFE_CHUNK)
            while (true) {
                try {
                    val chunk = data.copyOfRange(written, written + chunkLen)
                    session.transceive(updateBinary(offset + written, chunk))
                    written += chunkLen
                    break
                } catch (e: Exception) {
                    val msg = e.message.orEmpty()
                    if (msg.contains("6700") && chunkLen > 1) {
                        chunkLen /= 2
                        continue
                    }
                    throw e
                }
            }
        }
    }

    private fun maxNdefFileSizeFromCc(cc: ByteArray): Int {
        var offset = CC_TLV_OFFSET
        while (offset + 2 <= cc.size) {
            val tag = cc[offset].toInt() and 0xFF
            if (tag == 0x00 || tag == 0xFE) break
            val len = cc[offset + 1].toInt() and 0xFF
            if (tag == 0x04 && len >= 4 && offset + 2 + len <= cc.size) {
                return ((cc[offset + 4].toInt() and 0xFF) shl 8) or (cc[offset + 5].toInt() and 0xFF)
            }
            offset += 2 + len
        }
        return 8192
    }

    private fun safeReadChunk(cc: ByteArray): Int {
        if (cc.size >= 5) {
            val maxRead = ((cc[3].toInt() and 0xFF) shl 8) or (cc[4].toInt() and 0xFF)
            if (maxRead > 0) return maxRead.coerceAtMost(SAFE_CHUNK)
        }
        return SAFE_CHUNK
    }

    private const val INTER_COMMAND_DELAY_MS = 3L

    private class Iso4Session(private val iso: IsoDep) {
        private var selectedFile: SelectedFile = SelectedFile.NONE

        init {
            iso.timeout = 120000
        }

        fun selectNdefApplication() {
            transceive(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x07, 0xD2.toByte(), 0x76, 0x00, 0x00, 0x85.toByte(), 0x01, 0x01, 0x00))
            selectedFile = SelectedFile.NONE
        }

        fun readCcFile(): ByteArray {
            selectCcFile()
            return transceive(readBinary(0, 15))
        }

        fun selectNdefFile() = selectFile(0xE104, SelectedFile.NDEF)

        private fun selectCcFile() = selectFile(0xE103, SelectedFile.CC)

        private fun selectFile(fileId: Int, target: SelectedFile) {
            transceive(byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x0C, 0x02, (fileId shr 8).toByte(), fileId.toByte()))
            selectedFile = target
        }

        fun transceive(apdu: ByteArray): ByteArray {
            var lastError: Exception? = null
            repeat(NfcIo.TRANSCEIVE_RETRIES) { attempt ->
                try {
                    ensureConnected()
                    return transceiveOnce(apdu)
                } catch (e: Exception) {
                    lastError = e
                    if (!NfcIo.isTransient(e) || attempt == NfcIo.TRANSCEIVE_RETRIES - 1) {
                        if (NfcIo.isTransient(e)) {
                            throw IOException(NfcIo.linkLostMessage(e), e)
                        }
                        throw e
                    }
                    recoverLink()
                    Thread.sleep(NfcIo.retryDelayMs(attempt))
                }
            }
            throw lastError ?: IOException(NfcIo.linkLostMessage(null))
        }

        private fun ensureConnected() {
            if (!iso.isConnected) {
                iso.connect()
                iso.timeout = 120000
                restoreSelection()
            }
        }

        private fun recoverLink() {
            runCatching {
                if (iso.isConnected) iso.close()
            }
            runCatching {
                iso.connect()
                iso.timeout = 120000
                restoreSelection()
            }
        }

        private fun restoreSelection() {
            when (selectedFile) {
                SelectedFile.NONE -> selectNdefApplication()
                SelectedFile.CC -> {
                    selectNdefApplication()
                    selectCcFile()
                }
                SelectedFile.NDEF -> {
                    selectNdefApplication()
                    selectNdefFile()
                }
            }
        }

        private fun transceiveOnce(apdu: ByteArray): ByteArray {
            val response = iso.transceive(apdu)
            check(response.size >= 2) { "Empty NFC response" }
            val sw1 = response[response.size - 2].toInt() and 0xFF
            val sw2 = response[response.size - 1].toInt() and 0xFF
            if (sw1 != 0x90 || sw2 != 0x00) {
                val hint = if (sw1 == 0x67 && sw2 == 0) {
                    " — keep the tag on the device"
                } else {
                    ""
                }
                error(String.format("NFC command failed: SW=%02X%02X%s", sw1, sw2, hint))
            }
            return response.copyOf(response.size - 2)
        }
    }

    private enum class SelectedFile {
        NONE,
        CC,
        NDEF,
    }
}
