package com.example.bluetoothtest

/** Result of recording a contact as Verified. */
enum class MarkVerifiedResult { VERIFIED, NO_AUTHENTICATED_SESSION, FINGERPRINT_MISMATCH, PREFIX_CONFLICT, STORE_FULL, STORE_UNREADABLE }
