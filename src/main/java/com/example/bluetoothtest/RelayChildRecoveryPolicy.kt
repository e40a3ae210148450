package com.example.bluetoothtest

/**
 * The setup-failure recovery layer gathered into one policy object per supervisor.
 *
 * The guards that decide whether a failure counts, whether a slot is held off and
 * which PHY the next attempt requests live here as the policy's methods, so each
 * composition question is answered exactly once and the supervisor reads as a
 * sequence of events. Every gate reads the config, so any knob stays independently
 * switchable.
 */
class RelayChildRecoveryPolicy(
    /** The tuning in force. */
    val config: RelayRecoveryConfig,
    private val tracker: EstablishmentFailureTracker = RelayChildEstablishment.tracker,
    private val stallHoldoff: RelayStallHoldoff = RelayChildStall.holdoff,
    private val refusalHoldoff: RelayStallHoldoff = RelayChildStall.refusalHoldoff,
) {
    /**
     * The longer of the two enabled holdoffs for [key] at [nowMs], or 0 when
     * neither is enabled or running.
     */
    fun holdoffRemainingMs(key: String, nowMs: Long): Long =
        maxOf(
            if (config.stallHoldoff) stallHoldoff.remainingMs(key, nowMs) else 0L,
            if (config.refusalEscalation) refusalHoldoff.remainingMs(key, nowMs) else 0L,
        )

    /**
     * The admission decision for one slot on a pass, together with the remaining
     * holdoff because the caller (and the log) needs the number, not just the
     * verdict. Both come from the same [holdoffRemainingMs] reading.
     */
    fun dialDecision(key: String, nowMs: Long): DialDecision {
        // The verdict and the returned heldMs share this single reading, taken at one nowMs for
        // both holdoffs.
        val held = holdoffRemainingMs(key, nowMs)
        // established is forced false while the fallback is off, so a mark left in the tracker
        // cannot gate dialing then.
        val verdict = RelayChildDialGate.verdict(
            fallbackOn = config.establishFallback,
            marked = config.establishFallback && tracker.isMarked(key, nowMs),
            holdoffOn = config.anyHoldoff,
            heldMs = held,
        )
        return DialDecision(verdict, held)
    }

    /** A connection the slot had taken for alive was closed as stalled; feeds the stall holdoff. */
    fun onStallClosed(key: String, nowMs: Long) {
        // Fed whatever the config says; config.stallHoldoff only decides whether
        // holdoffRemainingMs reads this holdoff.
        stallHoldoff.onStall(key, nowMs)
    }

    /**
     * The authenticated hop is what proves a satellite's radio works, so it is the
     * one signal that clears an establishment mark.
     */
    fun onHopAuthenticated(key: String) {
        // Clears only the establishment mark; the two holdoffs are cleared by onHandshakeComplete
        // instead.
        tracker.onSuccess(key)
    }

    /**
     * A completed handshake is a server that genuinely answers, so it clears both
     * escalations at once: the stall holdoff and the refusal holdoff.
     */
    fun onHandshakeComplete(key: String) {
        // Both are cleared even when their knobs are off.
        stallHoldoff.onSuccess(key)
        refusalHoldoff.onSuccess(key)
    }

    /**
     * marked is the tracker's answer from this one call, and is always false when counted is
     * false.
     */
    data class AttemptOutcome(
        /** The verdict for this attempt, whether or not it was counted. */
        val kind: RelayChildFailureKind,
        /**
         * Whether anything was counted toward a mark. False when the fallback is
         * off or the failure kind is NONE.
         */
        val counted: Boolean,
        val marked: Boolean,
        /** Time until the mark clears when [marked], otherwise 0. */
        val markMs: Long,
        /** The PHY to request on the *next* attempt. */
        val setupPhy: RelayChildSetupPhy,
    )

    /**
     * Every counting reason in the supervisor's failure handling collapses here.
     * Nothing counts while the establish fallback is off. A counted STALL goes to
     * the tracker's stall path; any other counted failure escalates the refusal
     * holdoff when its own knob asks for that, then counts toward a mark.
     */
    fun onAttemptFailed(
        key: String,
        nowMs: Long,
        hopAuthenticated: Boolean,
        message: String?,
        stalled: Boolean,
        budgetExhausted: Boolean,
        attemptPhy: BlePhyPreference,
        reachedConnection: Boolean,
    ): AttemptOutcome {
        val kind = classifyRelayChildFailure(
            hopAuthenticated, message, stalled, config.stallSeparate,
        )
        /**
         * When nothing counts, no tracker or holdoff state changes, but the next setup PHY is
         * still computed.
         */
        val counted = config.establishFallback && kind != RelayChildFailureKind.NONE
        val marked = when {
            !counted -> false
            // A STALL never escalates the refusal holdoff.
            kind == RelayChildFailureKind.STALL -> tracker.onStall(key, nowMs)
            else -> {
                // Escalated before the tracker counts, so the refusal holdoff grows even when this
                // failure does not reach a mark.
                if (config.refusalEscalation) refusalHoldoff.onStall(key, nowMs)
                tracker.onFailure(
                    key, nowMs,
                    decaying = config.escalatingRefusalMarks,
                )
            }
        }
        /**
         * markMs is read after the tracker update, so it reflects a mark set by this very failure.
         */
        return AttemptOutcome(
            kind = kind,
            counted = counted,
            marked = marked,
            markMs = if (marked) tracker.remainingMs(key, nowMs) else 0L,
            setupPhy = setupPhyAfterFailure(
                config, attemptPhy, hopAuthenticated, budgetExhausted, reachedConnection,
            ),
        )
    }

    /**
     * In setupPhyAfterFailure, with establishBudget on, a reached connection whose budget is
     * exhausted gives holdL2M true and establishmentSuccessful false. With establishBudget off,
     * the same input gives establishmentSuccessful true, and holdL2M comes only from keep2M.
     */
    companion object {
        /**
         * Reads RelayRecoveryConfig.current() once, and this policy keeps that config for its
         * whole life.
         */
        fun live() = RelayChildRecoveryPolicy(RelayRecoveryConfig.current())

        /**
         * The PHY to request on the *next* attempt, from what the last attempt
         * established.
         *
         * The budget override only applies when [RelayRecoveryConfig.establishBudget]
         * is on: an exhausted budget then holds 2M and stops counting the attempt as
         * a successful establishment.
         */
        fun setupPhyAfterFailure(
            config: RelayRecoveryConfig,
            attemptPhy: BlePhyPreference,
            hopAuthenticated: Boolean,
            budgetExhausted: Boolean,
            reachedConnection: Boolean,
        ): RelayChildSetupPhy = relayChildSetupPhyDecision(
            guardOn = config.phySetupStall,
            attemptPhy = attemptPhy,
            hopAuthenticated = hopAuthenticated,
            // Hold 2M when configured to, or when the establishment budget is exhausted.
            keepOnEstablishment = config.keep2M || (config.establishBudget && budgetExhausted),
            // Only a reached connection with budget left counts as a successful establishment.
            reachedConnection = reachedConnection && !(config.establishBudget && budgetExhausted),
        )
    }

    data class DialDecision(
        val verdict: RelayChildDialGate.Verdict,
        val heldMs: Long,
    )
}
