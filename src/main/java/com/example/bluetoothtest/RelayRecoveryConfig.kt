package com.example.bluetoothtest

/**
 * Snapshot of the relay recovery feature flags. [current] reads the live [DebugTunables]
 * values; [DEFAULTS] is a fixed baseline.
 */
data class RelayRecoveryConfig(
    val stallGuard: Boolean,
    val stallSeparate: Boolean,
    val stallHoldoff: Boolean,
    val refusalEscalation: Boolean,
    val establishFallback: Boolean,
    val establishBudget: Boolean,
    val holdInPlace: Boolean,
    val keep2M: Boolean,
    val phySetupStall: Boolean,
    val starvationClose: Boolean,
    val parentWatch: Boolean,
    val parentTrickleSwitch: Boolean,
    val preferParent: Boolean,
    val recoveryGraceSwitch: Boolean,
    val coldStart: Boolean,
    val reanchorUpdate: Boolean,
) {
    /**
     * DEFAULTS is fixed, while current() reads DebugTunables on every call. Each result is a
     * separate snapshot, so later tunable changes do not reach a config already built.
     */
    companion object {
        /** Fixed baseline configuration, independent of the live tunables. */
        val DEFAULTS = RelayRecoveryConfig(
            stallGuard = true,
            stallSeparate = true,
            stallHoldoff = true,
            refusalEscalation = true,
            establishFallback = true,
            establishBudget = false,
            holdInPlace = true,
            keep2M = false,
            phySetupStall = true,
            starvationClose = true,
            parentWatch = true,
            parentTrickleSwitch = true,
            preferParent = false,
            recoveryGraceSwitch = true,
            coldStart = true,
            reanchorUpdate = false,
        )

        /**
         * Live values of the DebugTunables knobs. parentWatch falls back to
         * relayChildReanchor when relayParentWatch is unset.
         */
        fun current() = RelayRecoveryConfig(
            stallGuard = DebugTunables.relayChildStallGuard,
            stallSeparate = DebugTunables.relayStallSeparate,
            stallHoldoff = DebugTunables.relayStallHoldoff,
            refusalEscalation = DebugTunables.relayRefusalEscalation,
            establishFallback = DebugTunables.relayEstablishFallback,
            establishBudget = DebugTunables.relayEstablishBudget,
            holdInPlace = DebugTunables.relayHoldInPlace,
            keep2M = DebugTunables.relayEstablishKeep2M,
            phySetupStall = DebugTunables.phySetupStallGuard,
            starvationClose = DebugTunables.relayChildReanchor,
            parentWatch = DebugTunables.relayParentWatch ?: DebugTunables.relayChildReanchor,
            parentTrickleSwitch = DebugTunables.relayParentTrickle,
            preferParent = DebugTunables.relayPreferParent,
            recoveryGraceSwitch = DebugTunables.relayRecoveryGrace,
            coldStart = DebugTunables.relayColdStart,
            reanchorUpdate = DebugTunables.relayReanchor,
        )
    }

    /** Any holdoff variant active. */
    val anyHoldoff get() = stallHoldoff || refusalEscalation
    /** Escalating refusal marks active. */
    val escalatingRefusalMarks get() = establishBudget || refusalEscalation
    /** The trickle leg is effective only together with parent watch. */
    val parentTrickle get() = parentWatch && parentTrickleSwitch
    /** Recovery grace is effective only together with parent preference. */
    val recoveryGrace get() = preferParent && recoveryGraceSwitch

    /** One-line benchmark summary of all flags and their effective values. */
    fun line(): String =
        "BENCHMARK relay_recovery_config: " +
            "stallGuard=$stallGuard | stallSeparate=$stallSeparate | stallHoldoff=$stallHoldoff | " +
            "refusalEscalation=$refusalEscalation | establishFallback=$establishFallback | " +
            "establishBudget=$establishBudget | holdInPlace=$holdInPlace | keep2M=$keep2M | " +
            "phySetupStall=$phySetupStall | starvationClose=$starvationClose | parentWatch=$parentWatch | " +
            "parentTrickle=$parentTrickleSwitch(effective=$parentTrickle) | preferParent=$preferParent | " +
            "recoveryGrace=$recoveryGraceSwitch(effective=$recoveryGrace) | " +
            "coldStart=$coldStart | reanchorUpdate=$reanchorUpdate | " +
            "anyHoldoff=$anyHoldoff | escalatingRefusalMarks=$escalatingRefusalMarks"
}
