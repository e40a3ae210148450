package com.example.bluetoothtest

/**
 * Rule for when a safety-code-only verification is blocked.
 */
internal object CodeOnlyLeaseRule {
    /**
     * Blocked when bvmid2 is on, the method is a confirmed safety code, the
     * peers did not scan both ways, and no lease is held.
     */
    fun blocked(
        bvmid2On: Boolean,
        method: VerificationMethod,
        scannedBothWays: Boolean,
        holdsLease: Boolean,
    ): Boolean = bvmid2On &&
            method == VerificationMethod.SAFETY_CODE_CONFIRMED &&
            !scannedBothWays &&
            !holdsLease
}
