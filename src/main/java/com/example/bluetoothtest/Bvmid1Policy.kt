package com.example.bluetoothtest

/**
 * Policy choosing the verification method of a completed scan.
 */
object Bvmid1Policy {

    /**
     * How the just-completed scan verifies the contact:
     * - bvmid2 on and bvmid1 compat off => SAFETY_CODE_CONFIRMED.
     * - any other combination => QR_SCAN.
     */
    fun methodForScan(bvmid2On: Boolean, bvmid1Compat: Boolean): VerificationMethod =
        if (bvmid2On && !bvmid1Compat) VerificationMethod.SAFETY_CODE_CONFIRMED
        else VerificationMethod.QR_SCAN
}
