package com.example.bluetoothtest

/** What can be said about a request to mark a contact Verified. */
enum class MarkVerifiedOutcome {
    VERIFIED,
    NO_AUTHENTICATED_SESSION,
    FINGERPRINT_MISMATCH,
    PREFIX_CONFLICT,
    STORE_FULL,
    STORE_UNREADABLE,
    /**
     * Only UNAVAILABLE has no counterpart in MarkVerifiedResult; the other names match it.
     */
    UNAVAILABLE,
}
