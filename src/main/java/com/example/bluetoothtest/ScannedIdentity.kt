package com.example.bluetoothtest

/** An identity read from a contact's QR code, as the verify screen shows it. */
data class ScannedIdentity(
    val nodeIdHex: String,
    val fingerprintHex: String,
    val displayName: String,
)
