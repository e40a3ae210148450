package com.example.bluetoothtest

/**
 * The name claimed for one contact and the name the user has acknowledged.
 */
data class ContactClaim(
    val fingerprint: IdentityFingerprint,
    val claimedName: String,
    val claimedAtMs: Long,
    val acknowledgedName: String,
    val scannedBothWays: Boolean
) {
    /**
     * An empty claim is never pending, even if a name has been acknowledged.
     */
    val hasPendingChange: Boolean
        get() = claimedName.isNotEmpty() && claimedName != acknowledgedName
}
