package dev.velvotec.bridge

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.tech.TagTechnology
import dev.velvotec.bridge.stubs.StubNfcTag
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Type4NdefAccessTest {
    private val message = NdefMessage(
        NdefRecord.createUri("https://app.velvotec.dev/tags/7"),
        NdefRecord.createTextRecord("en", "VelvoTec"),
        NdefRecord.createMime("application/octet-stream", ByteArray(300) { it.toByte() }),
    )
    private val script = WipeScript.loadApduCommands(RuntimeEnvironment.getApplication())

    private fun isoDepTag(message: NdefMessage? = null, readLimit: Int = 0xFF) =
        StubNfcTag(byteArrayOf(1, 2), intArrayOf(TagTechnology.ISO_DEP), message, ndefFileSize = 512, readLimit = readLimit)

    @Test
    fun aWrittenMessageLongerThanAChunkReadsBackTheSame() {
        val tag = isoDepTag()
        Type4NdefAccess.write(tag.tag(), message)
        assertEquals(message, tag.ndefMessage())
        assertEquals(message, Type4NdefAccess.read(tag.tag()))
    }

    @Test
    fun aTagThatRefusesLongReadsIsReadInSmallerChunks() {
        assertEquals(message, Type4NdefAccess.read(isoDepTag(message, readLimit = 40).tag()))
    }

    @Test
    fun aLinkLostMidReadIsRecoveredAndTheReadGoesOnButOtherErrorsAreNotRetried() {
        val tag = isoDepTag(message).apply { loseLinkOnExchange = 6 }
        assertEquals(message, Type4NdefAccess.read(tag.tag()))
        assertFalse(NfcIo.isTransient(IllegalStateException("Unsupported interface")))
    }

    @Test
    fun theWipeScriptBlanksTheNdefFileAndReportsProgressUpToItsSize() {
        val tag = isoDepTag(message)
        val progress = mutableListOf<Pair<Int, Int>>()
        assertEquals(512, Type4NdefAccess.wipeFull(tag.tag(), script) { done, total -> progress += done to total })
        assertEquals(0 to 512, progress.first())
        assertEquals(512 to 512, progress.last())
        assertNull(tag.ndefMessage())
        assertArrayEquals(ByteArray(18), tag.ndefFile.copyOf(18))
    }

    @Test
    fun theWipeScriptParsesIntoApdusThatTheFiltersNarrow() {
        assertEquals(listOf("A4", "A4", "B0", "D6", "D6"), script.map { "%02X".format(it[1]) })
        assertArrayEquals(
            byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x07, 0xD2.toByte(), 0x76, 0x00, 0x00, 0x85.toByte(), 0x01, 0x01, 0x00),
            script[0],
        )
        assertEquals(listOf("D6", "D6"), WipeScript.wipeUpdateCommands(script).map { "%02X".format(it[1]) })
        assertEquals(listOf("A4", "A4", "D6", "D6"), WipeScript.wipeApduCommands(script).map { "%02X".format(it[1]) })
    }
}
