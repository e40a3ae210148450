@file:JvmName("Bvmid2Kt")

package com.example.bluetoothtest

/**
 * Mapping to the display basis of the identity UI: a QR scan maps to
 * [VerificationBasis.SCANNED], every other method to [VerificationBasis.CHECKED_BY_CODE].
 */
fun VerifiedContact.basis(): VerificationBasis =
    if (method == VerificationMethod.QR_SCAN) VerificationBasis.SCANNED
    else VerificationBasis.CHECKED_BY_CODE
