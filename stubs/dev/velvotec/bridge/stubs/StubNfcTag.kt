// Stand-in for an NFC tag and the phone's tag service (a device these machines lack): an
// in-memory NFC Forum Type 4 tag, reached through the framework's own android.nfc classes.
package dev.velvotec.bridge.stubs

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf

/**
 * A Type 4 tag: an NDEF application (AID D2760000850101) holding a CC file (E103) and an NDEF
 * file (E104, NLEN + message) of [ndefFileSize] bytes, served as the techs in [techs]. It answers
 * SELECT, READ BINARY and UPDATE BINARY from its state with a tag's status words. An unformatted
 * tag has no NDEF application until NdefFormatable formats it. The CC file announces [maxLe]; the
 * tag answers 67 00 to a READ BINARY of more than [readLimit] bytes.
 */
class StubNfcTag(
    val id: ByteArray,
    val techs: IntArray = intArrayOf(TagTechnology.ISO_DEP, TagTechnology.NDEF),
    message: NdefMessage? = null,
    private var formatted: Boolean = true,
    private val readOnly: Boolean = false,
    ndefFileSize: Int = 1024,
    private val maxLe: Int = 0xFF,
    private val maxLc: Int = 0xFF,
    private val readLimit: Int = maxLe,
) {
    private val cc = byteArrayOf(
        0x00, 0x0F, 0x20, (maxLe shr 8).toByte(), maxLe.toByte(), (maxLc shr 8).toByte(), maxLc.toByte(),
        0x04, 0x06, 0xE1.toByte(), 0x04, (ndefFileSize shr 8).toByte(), ndefFileSize.toByte(),
        0x00, if (readOnly) 0xFF.toByte() else 0x00,
    )
    val ndefFile = ByteArray(ndefFileSize)
    private var appSelected = false
    private var selectedFile: ByteArray? = null
    private var exchanges = 0

    /** The exchange (counted from 1) on which the tag leaves the field once, as if lifted off. */
    var loseLinkOnExchange = 0

    /** False once the tag has left the field: the tag service then reports it gone. */
    var present = true

    init {
        message?.let { storeMessage(it, initial = true) }
    }

    /** The message the NDEF file holds, or null for NLEN 0. */
    @Synchronized
    fun ndefMessage(): NdefMessage? {
        val length = ((ndefFile[0].toInt() and 0xFF) shl 8) or (ndefFile[1].toInt() and 0xFF)
        return if (length == 0) null else NdefMessage(ndefFile.copyOfRange(2, 2 + length))
    }

    @Synchronized
    private fun storeMessage(message: NdefMessage, initial: Boolean = false): Boolean {
        val body = message.toByteArray()
        if (!initial && (readOnly || !formatted) || body.size + 2 > ndefFile.size) return false
        ndefFile[0] = (body.size shr 8).toByte()
        ndefFile[1] = body.size.toByte()
        body.copyInto(ndefFile, 2)
        return true
    }

    @Synchronized
    private fun transceive(apdu: ByteArray): TransceiveResult {
        if (++exchanges == loseLinkOnExchange) {
            appSelected = false
            selectedFile = null
            return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
        }
        return TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer(apdu))
    }

    private fun answer(apdu: ByteArray): ByteArray {
        if (apdu.size < 5) return sw(0x6700)
        val offset = ((apdu[2].toInt() and 0xFF) shl 8) or (apdu[3].toInt() and 0xFF)
        val length = apdu[4].toInt() and 0xFF
        val data = apdu.copyOfRange(5, minOf(apdu.size, 5 + length))
        return when (apdu[1].toInt() and 0xFF) {
            0xA4 -> select(apdu[2].toInt(), data)
            0xB0 -> readBinary(offset, if (length == 0) 256 else length)
            0xD6 -> updateBinary(offset, data)
            else -> sw(0x6D00)
        }
    }

    private fun select(p1: Int, data: ByteArray): ByteArray {
        if (p1 == 0x04) {
            appSelected = formatted && data.contentEquals(NDEF_AID)
            selectedFile = null
            return sw(if (appSelected) 0x9000 else 0x6A82)
        }
        val fileId = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
        selectedFile = when {
            !appSelected -> null
            fileId == 0xE103 -> cc
            fileId == 0xE104 -> ndefFile
            else -> null
        }
        return sw(if (selectedFile != null) 0x9000 else 0x6A82)
    }

    private fun readBinary(offset: Int, le: Int): ByteArray {
        val file = selectedFile ?: return sw(0x6986)
        if (le > readLimit) return sw(0x6700)
        if (offset > file.size) return sw(0x6B00)
        return file.copyOfRange(offset, minOf(file.size, offset + le)) + sw(0x9000)
    }

    private fun updateBinary(offset: Int, data: ByteArray): ByteArray {
        val file = selectedFile ?: return sw(0x6986)
        if (data.size > maxLc) return sw(0x6700)
        if (file === cc || readOnly) return sw(0x6982)
        if (offset + data.size > file.size) return sw(0x6B00)
        data.copyInto(file, offset)
        return sw(0x9000)
    }

    /** The phone's tag service for this tag: the hidden INfcTag that android.nfc's techs call. */
    private val service = Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { proxy, method, args ->
        when (method.name) {
            "connect" -> if ((args[1] as Int) in techs) 0 else ERROR_NOT_SUPPORTED
            "transceive" -> transceive(args[1] as ByteArray)
            "ndefRead" -> ndefMessage()
            "ndefWrite" -> if (storeMessage(args[1] as NdefMessage)) 0 else ERROR_IO
            "ndefIsWritable" -> !readOnly
            "formatNdef" -> if (formatted) ERROR_IO else 0.also { formatted = true }
            "isNdef" -> formatted
            "isPresent" -> present
            "isTagUpToDate" -> true
            "getTechList" -> techs
            "getMaxTransceiveLength" -> maxLc + 6
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            "toString" -> "StubNfcTag service"
            else -> when (method.returnType) {
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }
    } as INfcTag

    /** The Tag that Android hands the app on each discovery; Ndef reads its extras. */
    fun tag(): Tag {
        val extras = techs.map { tech ->
            Bundle().apply {
                if (tech == TagTechnology.NDEF) {
                    putInt("ndefmaxlength", ndefFile.size - 2)
                    putInt("ndefcardstate", if (readOnly) 1 else 2)
                    putInt("ndeftype", 4)
                    putParcelable("ndefmsg", ndefMessage())
                }
            }
        }
        return Tag(id, techs, extras.toTypedArray(), 1, 0L, service)
    }

    /** Hands the tag to the activity in reader mode, as the adapter does on discovery. */
    fun discover(context: Context) {
        shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(tag())
    }

    /** The NDEF_DISCOVERED intent Android sends for this tag: a launch or onNewIntent. */
    fun ndefIntent(): Intent {
        val message = checkNotNull(ndefMessage()) { "the tag holds no NDEF message" }
        return Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).apply {
            data = message.records.firstNotNullOfOrNull { it.toUri() }
            putExtra(NfcAdapter.EXTRA_TAG, tag())
            putExtra(NfcAdapter.EXTRA_ID, id)
            putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(message))
        }
    }

    companion object {
        private val NDEF_AID = byteArrayOf(0xD2.toByte(), 0x76, 0x00, 0x00, 0x85.toByte(), 0x01, 0x01)
        private const val ERROR_IO = -1
        private const val ERROR_NOT_SUPPORTED = -21

        private fun sw(word: Int) = byteArrayOf((word shr 8).toByte(), word.toByte())

        /** Makes the device NFC-capable with NFC on; call before the first getDefaultAdapter. */
        fun enableNfc(context: Context) {
            shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
            shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
        }
    }
}
