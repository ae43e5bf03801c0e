/*
 * Sends APDU commands in order to an ISO-DEP tag on the IO dispatcher and succeeds with the
 * command count. The first reply shorter than two bytes or not ending in 90 00 ends the run as a
 * failure, and the tag is closed either way.
 */
package dev.velvotec.bridge

import android.nfc.Tag
import android.nfc.tech.IsoDep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NfcWipeExecutor {
    suspend fun wipe(tag: Tag, commands: List<ByteArray>): Result<Int> =
        withContext(Dispatchers.IO) {
            // Fails before connecting, so nothing needs closing.
            val isoDep = IsoDep.get(tag)
                ?: return@withContext Result.failure(
                    IllegalStateException("Tag does not support ISO-DEP (Type 4)"),
                )
            runCatching {
                isoDep.connect()
                // Each transceive may wait up to 5 seconds.
                isoDep.timeout = 5_000
                commands.forEachIndexed { index, cmd ->
                    val response = isoDep.transceive(cmd)
                    if (response.size < 2) {
                        throw IllegalStateException("APDU ${index + 1}: empty response")
                    }
                    // Trailing status word; 90 00 means success.
                    val sw1 = response[response.size - 2].toInt() and 0xFF
                    val sw2 = response[response.size - 1].toInt() and 0xFF
                    if (sw1 != 0x90 || sw2 != 0x00) {
                        throw IllegalStateException(
                            "APDU ${index + 1} failed: SW=${sw1.toString(16).uppercase()}${sw2.toString(16).uppercase()}",
                        )
                    }
                }
                commands.size
            }.also {
                // Close errors are dropped so they never replace the wipe result.
                runCatching {
                    if (isoDep.isConnected) isoDep.close()
                }
            }
        }
}
