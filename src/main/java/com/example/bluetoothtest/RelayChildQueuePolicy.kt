package com.example.bluetoothtest

/**
 * The per-child sending policy, computed once from the queue configuration.
 *
 * Audio-only children never get time-denominated queueing.
 */
data class RelayChildQueuePolicy(
    /** Pace by the head of the queue only. */
    val paceHeadOnly: Boolean,
    /** Cap how early frames may be sent; see [leadCapNs]. */
    val leadCap: Boolean,
    /** Present ⇒ time-denominated queueing with this configuration; null ⇒ not
     * time-denominated. */
    val timeQueue: RelayTimeQueueConfig?,
    /** Drain sustained backlog. */
    val drainSustained: Boolean,
) {
    /** The earliness cap, given whether THIS child is late. */
    fun leadCapNs(childLate: Boolean): Long = relayLeadCapNs(leadCap, childLate)

    companion object {
        // Only timeQueue depends on audioOnly. Audio-only children get null even when
        // relayTimeQueue is set, and the other flags are copied as configured.
        fun of(config: PacerQueueConfig, audioOnly: Boolean): RelayChildQueuePolicy =
            RelayChildQueuePolicy(
                paceHeadOnly = config.relayPaceHeadOnly,
                leadCap = config.relayPaceLeadCap,
                timeQueue = if (config.relayTimeQueue && !audioOnly)
                    RelayTimeQueueConfig(
                        config.relayQueueBudgetMs,
                        config.queueFloorMs,
                    )
                else null,
                drainSustained = config.relayDrainSustained,
            )
    }
}
