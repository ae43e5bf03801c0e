/*
 * Lists the four session modes: idle, write, scan and wipe.
 */
package dev.velvotec.bridge

enum class NfcSessionMode {
    IDLE,
    WRITE,
    SCAN,
    WIPE,
}
