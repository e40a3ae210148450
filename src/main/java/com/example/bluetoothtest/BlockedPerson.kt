package com.example.bluetoothtest

/** One blocked device, as stored in [BlockedPeopleStore]. */
data class BlockedPerson(
    val fingerprint: IdentityFingerprint,
    /** When this identity was blocked, in epoch milliseconds. */
    val blockedAtMs: Long,
) {
    /** The node prefix of [fingerprint], in hex. */
    val prefixHex: String
        get() = fingerprint.nodePrefixHex

    /** The display handle derived from [prefixHex]. */
    val handle: String
        get() = IdentityHandle.fromPrefixHex(prefixHex)
}
