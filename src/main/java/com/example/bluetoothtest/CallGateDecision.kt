package com.example.bluetoothtest

/** Outcome of the inbound-call gate. */
enum class CallGateDecision {
    /** Allowed: the call rings. */
    RING,

    /** Declined: the caller is blocked. */
    DECLINE_BLOCKED_PERSON,

    /** Declined: the caller is unknown. */
    DECLINE_UNKNOWN,
}
