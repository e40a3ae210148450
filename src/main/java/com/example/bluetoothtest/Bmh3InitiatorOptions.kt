package com.example.bluetoothtest

/** Inputs for [Bmh3LinkHandshake.initiate]. */
class Bmh3InitiatorOptions(
    val contactTag: Bmh3ContactTag? = null,
    val checkResponder: (Bmh3Peer) -> Unit = {},
    val entropy: Bmh3Entropy = SecureBmh3Entropy,
    val identityOverride: SigningIdentity? = null,
    val strangerIdentity: SigningIdentity? = null,
    val log: (String) -> Unit = {},
    /** Own Wi-Fi marker, handed to the established session. */
    val wifiMarker: Boolean = false,
) {
    /** Return this options object with [wifiMarker] replaced, unchanged when already equal. */
    fun withWifiMarker(on: Boolean): Bmh3InitiatorOptions = if (on == wifiMarker) {
        // Returns the same instance when nothing changes.
        this
    } else {
        // Every field must be copied here. A field left out would silently fall back to its
        // default.
        Bmh3InitiatorOptions(
            contactTag = contactTag,
            checkResponder = checkResponder,
            entropy = entropy,
            identityOverride = identityOverride,
            strangerIdentity = strangerIdentity,
            log = log,
            wifiMarker = on,
        )
    }
}
