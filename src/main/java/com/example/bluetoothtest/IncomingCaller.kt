package com.example.bluetoothtest

/** An incoming caller: whether it is pseudonymous, and its fingerprint when known. */
internal data class IncomingCaller(
    val pseudonymous: Boolean,
    val fingerprint: IdentityFingerprint?,
)
