/*
 * Registers an activity for foreground NFC dispatch of NDEF tags whose http or https URL is on one
 * host, and reads the tag ID, the first URI and a JSON form of the NDEF records from the intents
 * that arrive. The three readers hold no state, accept tech-, tag- and NDEF-discovered intents
 * alike and return null for any other action.
 */
package dev.velvotec.bridge

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Parcelable

/**
 * Foreground dispatch of NDEF intents carrying http(s) URLs on the allowed host.
 */
object NfcForegroundDispatch {
    fun enable(
        activity: Activity,
        adapter: NfcAdapter,
        allowedHost: String,
    ) {
        // SINGLE_TOP makes the dispatch reach a running instance of this activity instead of
        // stacking a new one.
        val intent = Intent(activity, activity.javaClass).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // FLAG_MUTABLE is needed because the system adds the tag and NDEF extras to this intent
        // when it fires.
        val pendingIntent = PendingIntent.getActivity(
            activity,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        val ndefHttps = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED).apply {
            addDataScheme("https")
            // A null port means any port on the allowed host matches.
            addDataAuthority(allowedHost, null)
        }
        val ndefHttp = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED).apply {
            addDataScheme("http")
            addDataAuthority(allowedHost, null)
        }
        // A null tech list leaves only these two filters, so only NDEF-discovered URL tags on the
        // allowed host are dispatched here.
        adapter.enableForegroundDispatch(
            activity,
            pendingIntent,
            arrayOf(ndefHttps, ndefHttp),
            null,
        )
    }

    fun disable(activity: Activity, adapter: NfcAdapter) {
        adapter.disableForegroundDispatch(activity)
    }

    fun tagIdFromIntent(intent: Intent?): ByteArray? {
        if (intent == null) return null
        val action = intent.action ?: return null
        if (action != NfcAdapter.ACTION_TECH_DISCOVERED &&
            action != NfcAdapter.ACTION_TAG_DISCOVERED &&
            action != NfcAdapter.ACTION_NDEF_DISCOVERED
        ) {
            return null
        }
        val tag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        }
        // Returns a copy so callers can keep or change the ID without touching the Tag.
        return tag?.id?.copyOf()
    }

    fun uriFromIntent(intent: Intent?): Uri? {
        if (intent == null) return null
        val action = intent.action ?: return null
        if (action != NfcAdapter.ACTION_TECH_DISCOVERED &&
            action != NfcAdapter.ACTION_TAG_DISCOVERED &&
            action != NfcAdapter.ACTION_NDEF_DISCOVERED
        ) {
            return null
        }
        // Searches all messages in order and returns the first record that toUri can read as a
        // URI.
        val messages = ndefMessagesFromIntent(intent) ?: return null
        return messages
            .asSequence()
            .flatMap { it.records.asSequence() }
            .mapNotNull { it.toUri() }
            .firstOrNull()
    }

    fun messageJsonFromIntent(intent: Intent?): String? {
        if (intent == null) return null
        val action = intent.action ?: return null
        if (action != NfcAdapter.ACTION_TECH_DISCOVERED &&
            action != NfcAdapter.ACTION_TAG_DISCOVERED &&
            action != NfcAdapter.ACTION_NDEF_DISCOVERED
        ) {
            return null
        }
        val messages = ndefMessagesFromIntent(intent)?.toList() ?: return null
        val records = messages.flatMap { it.records.toList() }
        // NdefMessage rejects an empty record array, so no records means null here.
        if (records.isEmpty()) return null
        return NdefJson.messageToJson(NdefMessage(records.toTypedArray()))
    }

    private fun ndefMessagesFromIntent(intent: Intent): Array<NdefMessage>? {
        val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
        } ?: return null
        // Drops non-NdefMessage entries and turns an empty result into null, the same as a missing
        // extra.
        return raw.filterIsInstance<NdefMessage>().toTypedArray().ifEmpty { null }
    }
}
