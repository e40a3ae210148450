@file:JvmName("RelayEstablishFallbackKt")

package com.example.bluetoothtest

fun classifyRelayChildFailure(
    hopAuthenticated: Boolean,
    message: String?,
    stalled: Boolean,
    stallSeparate: Boolean,
): RelayChildFailureKind =
    // Stall classification sits in front of the refusal heuristic so a stalled
    // authenticated member is never mistaken for a refusal.
    when {
        // A stall is reported as REFUSAL unless `stallSeparate` is set, and either way it outranks
        // the message check.
        isRelayStallEstablishmentFailure(stalled, hopAuthenticated) ->
            if (stallSeparate) RelayChildFailureKind.STALL else RelayChildFailureKind.REFUSAL
        isRelayEstablishmentFailure(hopAuthenticated, message) -> RelayChildFailureKind.REFUSAL
        else -> RelayChildFailureKind.NONE
    }

fun isRelayEstablishmentFailure(hopAuthenticated: Boolean, message: String?): Boolean {
    // Only unauthenticated hops whose failure message names an establishment status count.
    if (hopAuthenticated) return false
    val detail = message?.lowercase() ?: return false
    // Plain substring match on the lowercased message, so "Establishment" or any longer number
    // starting with 133 also matches.
    return "status 133" in detail || "status 62" in detail || "establish" in detail
}

/**
 * A null stop signature never counts, and a child that was active never counts.
 */
fun isChildEstablishmentFailure(wasActive: Boolean, stopSignature: String?): Boolean =
    // A stop after the child link was active is not an establishment failure; accept
    // timeouts and join timeouts are.
    !wasActive &&
        (
            stopSignature?.contains("accept timed out", ignoreCase = true) == true ||
                stopSignature?.startsWith("JOIN_TIMEOUT|") == true
        )

/**
 * Returns 1 only when marked and enabled together, otherwise 0.
 */
fun establishmentRank(marked: Boolean, enabled: Boolean): Int =
    if (enabled && marked) 1 else 0
