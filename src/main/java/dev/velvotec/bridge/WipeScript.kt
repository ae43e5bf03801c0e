package dev.velvotec.bridge

import android.content.Context

/**
 * Loads APDU command sequences from the WIPE.txt asset and filters them for ISO-DEP use.
 */
object WipeScript {
    private const val INS_SELECT = 0xA4
    private const val INS_READ_BINARY = 0xB0
    private const val INS_UPDATE_BINARY = 0xD6

    private val sendPattern = Regex("""(?m)^SEND:[ \t]*((?:[0-9A-Fa-f]{2}[ \t]*)+)$""")

    fun loadApduCommands(context: Context): List<ByteArray> {
        val text = context.assets.open("WIPE.txt").bufferedReader().use { it.readText() }
        return parseApduCommands(text)
    }

    fun parseApduCommands(text: String): List<ByteArray> =
        sendPattern.findAll(text).map { match ->
            val hex = match.groupValues[1].trim()
            hex.split(Regex("\\s+"))
                .filter { it.isNotEmpty() }
                .map { it.toInt(16).toByte() }
                .toByteArray()
        }.toList()

    /**
     * Only true `UPDATE BINARY` APDUs (INS=D6).
     */
    fun wipeUpdateCommands(commands: List<ByteArray>): List<ByteArray> =
        commands.filter { bytes ->
            bytes.size >= 5 && (bytes[1].toInt() and 0xFF) == INS_UPDATE_BINARY
        }

    /**
     * Keeps only SELECT and UPDATE BINARY APDUs; READ BINARY and everything else is dropped.
     */
    fun wipeApduCommands(commands: List<ByteArray>): List<ByteArray> =
        commands.filter { bytes ->
            if (bytes.size < 2) return@filter false
            when (bytes[1].toInt() and 0xFF) {
                INS_SELECT -> true
                INS_READ_BINARY -> false
                INS_UPDATE_BINARY -> true
                else -> false
            }
        }
}
