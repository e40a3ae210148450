package com.example.bluetoothtest

/**
 * The callee's context when the caller's name label arrives.
 */
data class CalleeLabelContext(
    val labelsNegotiated: Boolean,
    val hasName: Boolean,
    val audience: NamesAudience,
    val ownPseudonymous: Boolean,
    val callerIsVerifiedContact: Boolean,
    val callerPseudonymous: Boolean = false,
    val holdUntilReveal: Boolean = false
)
