package com.example.bluetoothtest

/**
 * Frozen switch state for the seeding/pacing/queue work, logged as [line] so a result can be traced
 * back to the configuration that produced it. It snapshots [DebugTunables] and derives the EFFECTIVE
 * reducer states: [drainGuardEffective] is not just the raw flag but the guard's own activation
 * condition (seed raise + on-time reports), so a run record never reads "guard on" for a run on which
 * the guard was inert.
 */
data class PacerQueueConfig(
    val linkPacing: Boolean,
    val seed: Boolean,
    val peerSeed: Boolean,
    val joinProbeSeed: Boolean,
    val onTimeReports: Boolean,
    val onTimeSeedRaise: Boolean,
    val drainGuard: Boolean,
    val relayPaceHeadOnly: Boolean,
    val relayPaceLeadCap: Boolean,
    val relayChildShed: Boolean,
    val relayTimeQueue: Boolean,
    val relayDrainSustained: Boolean,
    val relayChildThinning: Boolean,
    val playoutTimeTarget: Boolean,
    /** Relay queue budget, from [TimeBasedSizing]. */
    val relayQueueBudgetMs: Long,
    /** Receiver playout buffer budget, from [TimeBasedSizing]. */
    val playoutBudgetMs: Long,
    /** Shared floor for both sizes (DebugTunables.timeQueueFloorMs). */
    val queueFloorMs: Long,
) {
    /** The seed machinery runs only with link pacing on. */
    val seeded: Boolean get() = linkPacing && seed

    /** The drain-safety guard's real activation condition, not its raw flag (see class doc). */
    val drainGuardEffective: Boolean get() = seeded && onTimeReports && onTimeSeedRaise && drainGuard

    /**
     * The raw drainGuard flag is printed beside its effective value, so a record shows both the
     * switch and whether it took effect. The last three values are literals in the string, not
     * fields, so every record carries the same numbers for them.
     */
    fun line(): String =
        "BENCHMARK pacer_queue_config: linkPacing=$linkPacing | seed=$seed | peerSeed=$peerSeed | " +
            "joinProbeSeed=$joinProbeSeed | onTimeReports=$onTimeReports | onTimeSeedRaise=$onTimeSeedRaise | " +
            "drainGuard=$drainGuard(effective=$drainGuardEffective) | relayPaceHeadOnly=$relayPaceHeadOnly | " +
            "relayPaceLeadCap=$relayPaceLeadCap | relayChildShed=$relayChildShed | relayTimeQueue=$relayTimeQueue | " +
            "relayDrainSustained=$relayDrainSustained | relayChildThinning=$relayChildThinning | " +
            "playoutTimeTarget=$playoutTimeTarget | relayQueueBudgetMs=$relayQueueBudgetMs | " +
            "playoutBudgetMs=$playoutBudgetMs | queueFloorMs=$queueFloorMs | " +
            "seedRaiseBacklogMs=500 | " +
            "shedFloorMs=400 | leadCapMs=250"

    companion object {
        /**
         * Reads every source once, at call time. The instance holds plain values, so a later
         * tunable change does not alter a config already taken. relayChildShed and both budgets
         * are computed by their helpers, not copied from raw flags.
         */
        fun current(): PacerQueueConfig = PacerQueueConfig(
            linkPacing = DebugTunables.linkPacing,
            seed = DebugTunables.linkPacerSeed,
            peerSeed = DebugTunables.experimentalPeerLinkSeed,
            joinProbeSeed = DebugTunables.joinProbeSeed,
            onTimeReports = DebugTunables.onTimeReports,
            onTimeSeedRaise = DebugTunables.onTimeSeedRaise,
            drainGuard = DebugTunables.seedRaiseDrainGuard,
            relayPaceHeadOnly = DebugTunables.relayPaceHeadOnly,
            relayPaceLeadCap = DebugTunables.relayPaceLeadCap,
            relayChildShed = BoundedMediaAge.relayChildEnabled(),
            relayTimeQueue = DebugTunables.relayTimeQueue,
            relayDrainSustained = DebugTunables.relayDrainSustained,
            relayChildThinning = DebugTunables.relayChildThinning,
            playoutTimeTarget = DebugTunables.playoutTimeTarget,
            relayQueueBudgetMs = TimeBasedSizing.relayQueueBudgetMs(),
            playoutBudgetMs = TimeBasedSizing.playoutBudgetMs(),
            queueFloorMs = DebugTunables.timeQueueFloorMs,
        )
    }
}
