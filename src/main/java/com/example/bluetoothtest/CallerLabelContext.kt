/*
 * Inputs that CallLabelPolicy.callerPlan uses to choose when the caller's name goes out.
 */
package com.example.bluetoothtest

data class CallerLabelContext(
    val labelsNegotiated: Boolean,
    val hasName: Boolean,
    val audience: NamesAudience,
    val nameBeforeAnswer: Boolean,
    val calleeAwaitsReveal: Boolean,
    val relayedAwaitsOpening: Boolean,
    val calleeIsVerifiedContact: Boolean,
)
