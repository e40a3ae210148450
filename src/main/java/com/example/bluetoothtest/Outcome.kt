package com.example.bluetoothtest

/**
 * Only kind and reason are required. decline and fault default to null, busy to false.
 */
class Outcome(
    val kind: OutcomeKind,
    val reason: String,             // short human-readable summary
    val decline: Int? = null,       // the peer's decline code, if any
    val fault: String? = null,      // internal diagnostic: exception class, framing failure, etc.
    // A local failure caused by transient resources rather than the link.
    val busy: Boolean = false,
)
