package com.example.bluetoothtest

/**
 * A contact for display: a stored fingerprint in hex, rendered through [IdentityHandle].
 */
data class ContactEntry(
    val fingerprintHex: String,
    val name: String,
    val verifiedAtMs: Long,
    val viaQr: Boolean,
) {
    /** The node id: the first 32 hex characters of the fingerprint. */
    val nodeIdHex: String get() = fingerprintHex.take(32)

    /** The first 12 hex characters of the fingerprint. */
    val prefixHex: String get() = fingerprintHex.take(12)

    /** The handle [IdentityHandle] renders for [prefixHex]. */
    val handle: String get() = IdentityHandle.fromPrefixHex(prefixHex)

    /** What to show as the headline: the contact's own name when they have one, else the handle. */
    val title: String get() = name.ifBlank { handle }
}
