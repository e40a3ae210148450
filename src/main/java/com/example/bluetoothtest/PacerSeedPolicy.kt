package com.example.bluetoothtest

/**
 * The seed-raise policy as one function, called on the link sender's on-time report.
 *
 * Callers supply the backlog and drop probes as lazy suppliers, so a probe is only run when the
 * configuration actually needs its value. The raw backlog value (-1 when no probe was made) rides
 * the returned [OnTimeHold] for logging.
 */
object PacerSeedPolicy {
    /**
     * Applies the seed-raise policy to [pacer]. Returns the on-time hold for the caller to log when the
     * seed was raised or the drain guard blocked, else null. [backlogMs] is read only when the seed raise
     * is on, [droppedMedia] only when the drain guard is on.
     */
    fun onTimeReport(
        pacer: LinkPacer,
        config: PacerQueueConfig,
        backlogMs: () -> Long,
        droppedMedia: () -> Long,
    ): OnTimeHold? {
        // Captured before holdSeed, which may move seedKbps; reading it afterwards would make a
        // raise look like no change.
        val from = pacer.seedKbps
        val backlog = if (config.onTimeSeedRaise) backlogMs() else -1L
        // Gated on the raw drainGuard flag, not drainGuardEffective, so the drop probe runs
        // whenever that flag is set.
        val dropped = if (config.drainGuard) droppedMedia() else -1L
        // Skipped probes arrive here as -1.
        val raised = pacer.holdSeed(backlog, config.drainGuard, dropped)
        // Read after holdSeed, so it reflects what that call left behind.
        val guard = pacer.lastDrainGuardBlock
        if (!raised && guard == null) return null
        // When not raised, toKbps is set to fromKbps, so a guard-only hold reports no change.
        return OnTimeHold(from, if (raised) pacer.seedKbps else from, backlog, guard)
    }

    /**
     * One held on-time window: the seed moved ([fromKbps] → [toKbps], equal when not raised), the
     * backlog read [backlogMs] (-1 when no probe was made), and [guardBlock] names why the guard held
     * a raise. [raiseLine] renders the `pacer_seed_raise` record.
     */
    data class OnTimeHold(
        val fromKbps: Int,
        val toKbps: Int,
        val backlogMs: Long,
        val guardBlock: DrainGuardBlock?,
    ) {
        /**
         * Only a strict increase counts, so equal from and to always reads false.
         */
        val raised: Boolean get() = toKbps > fromKbps

        /**
         * @param role the sender's role.
         * @param peer the peer, or null when the line names none.
         */
        fun raiseLine(role: String, peer: String?): String =
            "BENCHMARK pacer_seed_raise: role=$role | ${peer?.let { "peer=$it | " } ?: ""}" +
                "fromKbps=$fromKbps | toKbps=$toKbps | backlogMs=$backlogMs"
    }
}
