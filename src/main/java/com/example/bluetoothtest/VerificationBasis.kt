/*
 * Records whether a contact was verified by scanning or by checking a code.
 */
package com.example.bluetoothtest

enum class VerificationBasis {
    SCANNED,
    CHECKED_BY_CODE
}
