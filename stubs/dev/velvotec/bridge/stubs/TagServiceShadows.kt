// Stand-in for the phone's tag service, part of the NFC tag stand-in: Robolectric's own shadows
// of the tag techs fake connect and serve canned transceive answers. These empty replacements
// (registered in robolectric.properties) let android.nfc's real code run, so every connect,
// transceive, Ndef and NdefFormatable call reaches the tag's INfcTag service (StubNfcTag).
package dev.velvotec.bridge.stubs

import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implements

@Implements(className = "android.nfc.tech.BasicTagTechnology")
open class ShadowRealTagTechnology

@Implements(IsoDep::class)
class ShadowRealIsoDep : ShadowRealTagTechnology()
