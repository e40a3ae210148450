/*
 * Verification methods with integer wire values; fromWire throws IllegalStateException for any
 * value other than 1 or 2.
 */
package com.example.bluetoothtest

enum class VerificationMethod(val wireValue: Int) {
    QR_SCAN(1), SAFETY_CODE_CONFIRMED(2);

    companion object {
        fun fromWire(value: Int): VerificationMethod =
            entries.firstOrNull { it.wireValue == value } ?: error("Unknown verification method $value")
    }
}
