package com.example.bluetoothtest

/** An incoming caller: whether it is pseudonymous, and its fingerprint when known. */
data class IncomingCaller(
    val pseudonymous: Boolean,
    val fingerprint: IdentityFingerprint?,
)
