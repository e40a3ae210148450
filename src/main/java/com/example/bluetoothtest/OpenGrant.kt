package com.example.bluetoothtest

/**
 * One open-in-place grant: the random [token] that names it in a content uri, the vault file
 * it opens and how that file is presented. It stops working at [expiresAtMs] or when revoked.
 */
data class OpenGrant(
    val token: String,
    val localId: String,
    val displayName: String,
    val mime: String,
    val size: Long,
    val scope: String,
    val expiresAtMs: Long,
)
