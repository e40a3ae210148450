package com.example.bluetoothtest

/**
 * How this record's verification square reads.
 */
enum class ContactVerification {
    /** Not verified. */
    UNVERIFIED,

    /** Verified. */
    VERIFIED,

    /** Verified, but the current record contradicts the verification. */
    MISMATCH
}
