package dev.velvotec.bridge

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.tech.TagTechnology
import dev.velvotec.bridge.stubs.StubNfcTag
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NfcWipeExecutorTest {
    private val commands =
        WipeScript.wipeApduCommands(WipeScript.loadApduCommands(RuntimeEnvironment.getApplication()))

    @Test
    fun theScriptWipeSendsEachApduAndBlanksTheTag() {
        val tag = StubNfcTag(byteArrayOf(1), message = NdefMessage(NdefRecord.createUri("https://app.velvotec.dev/")))
        assertEquals(4, runBlocking { NfcWipeExecutor().wipe(tag.tag(), commands) }.getOrThrow())
        assertNull(tag.ndefMessage())
    }

    @Test
    fun aBlankTagStopsTheWipeAtTheFirstFailedStatus() {
        val tag = StubNfcTag(byteArrayOf(2), intArrayOf(TagTechnology.ISO_DEP), formatted = false)
        val result = runBlocking { NfcWipeExecutor().wipe(tag.tag(), commands) }
        assertEquals("APDU 1 failed: SW=6A82", result.exceptionOrNull()?.message)
    }
}
