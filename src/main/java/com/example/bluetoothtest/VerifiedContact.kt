/*
 * An immutable record of a verified fingerprint, its display name, the verification time in
 * milliseconds and the method used.
 */
package com.example.bluetoothtest

data class VerifiedContact(
    val fingerprint: IdentityFingerprint,
    val displayName: String,
    val verifiedAtMs: Long,
    val method: VerificationMethod
)
