package com.example.bluetoothtest

/**
 * Pure scope rules for call renewal, free of Android state so callers feed
 * the facts in directly.
 */
object CallRenewalScope {
    data class Facts(
        /** GATT on both ends. */
        val gattOnBothEnds: Boolean,
        /** Relay hops seen on the link; 0 is a direct link. */
        val relayHops: Int,
        val relayedRoute: Boolean,
        /** The connected peer is the call's endpoint peer. */
        val linkPeerIsEndpointPeer: Boolean,
        val verificationSession: Boolean,
    )

    /**
     * Every condition must hold. One relay hop or a verification session refuses renewal.
     */
    fun direct(facts: Facts): Boolean =
        facts.gattOnBothEnds &&
            facts.relayHops == 0 &&
            !facts.relayedRoute &&
            facts.linkPeerIsEndpointPeer &&
            !facts.verificationSession

    /** Attempt floor: minimum active-call time and inter-attempt interval. */
    const val MIN_ACTIVE_MS = 10_000L
    const val MIN_INTERVAL_MS = 60_000L
    /**
     * Attempts 0 and 1 pass; from the second completed attempt on, LIMIT.
     */
    const val MAX_ATTEMPTS = 2

    /**
     * The reason renewal is refused, or null when it may go ahead. Either
     * flag off refuses everything.
     */
    fun refusal(
        enabled: Boolean,
        negotiated: Boolean,
        facts: Facts,
        phaseActive: Boolean,
        activeForMs: Long,
        attempts: Int,
        sinceLastAttemptMs: Long?,
    ): CallRenewalWire.Reason? {
        // Checks run in order, so DISABLED wins over NOT_DIRECT, which wins over LIMIT.
        if (!enabled || !negotiated) return CallRenewalWire.Reason.DISABLED
        if (!direct(facts)) return CallRenewalWire.Reason.NOT_DIRECT
        // Attempt floor: the phase must be active for at least MIN_ACTIVE_MS,
        // fewer than MAX_ATTEMPTS attempts made, and at least
        // MIN_INTERVAL_MS passed since the last attempt.
        if (!phaseActive || activeForMs < MIN_ACTIVE_MS || attempts >= MAX_ATTEMPTS) {
            return CallRenewalWire.Reason.LIMIT
        }
        // Null means no earlier attempt. 30_000 ms since the last attempt gives LIMIT; 60_000
        // passes.
        if (sinceLastAttemptMs != null && sinceLastAttemptMs < MIN_INTERVAL_MS) {
            return CallRenewalWire.Reason.LIMIT
        }
        return null
    }
}
