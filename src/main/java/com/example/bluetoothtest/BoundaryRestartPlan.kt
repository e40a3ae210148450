package com.example.bluetoothtest

/**
 * Boundary restart planning. While a peer is linked the advertisement is
 * stopped and the restart waits until the link disappears, bounded by
 * [SETUP_GRACE_MS]. A started call is never restarted.
 */
object BoundaryRestartPlan {
    const val SETUP_GRACE_MS = 5_000L
    const val POLL_MS = 100L

    enum class Step { RESTART_NOW, STOP_ADVERT_AND_WAIT, SKIP, RESTART_AFTER_GRACE }

    /**
     * Pure step decision. SKIP/RESTART_NOW are terminal answers.
     */
    fun decide(
        callStarted: Boolean,
        linkInFlight: Boolean,
        waitedMs: Long,
        graceMs: Long = SETUP_GRACE_MS,
    ): Step = when {
        // The checks run in order: a started call is skipped even while a link is up or the grace
        // has run out.
        callStarted -> Step.SKIP
        !linkInFlight -> Step.RESTART_NOW
        // The bound is inclusive: waitedMs of exactly 5000 already gives RESTART_AFTER_GRACE.
        waitedMs >= graceMs -> Step.RESTART_AFTER_GRACE
        else -> Step.STOP_ADVERT_AND_WAIT
    }

    /** BENCHMARK outcome vocabulary. */
    fun outcome(step: Step): String = when (step) {
        Step.SKIP -> "call_started"
        Step.RESTART_NOW -> "link_gone"
        Step.RESTART_AFTER_GRACE -> "grace_expired"
        Step.STOP_ADVERT_AND_WAIT -> "waiting"
    }

    /**
     * Tracks connected central addresses; a link is in flight while the set is
     * non-empty.
     */
    class ConnectedCentrals {
        /**
         * A set, so repeated connects from one address count once and a single disconnect removes
         * it.
         */
        private val addresses = HashSet<String>()
        @Synchronized fun connected(address: String) { addresses.add(address) }
        /**
         * Removing an address that is not present does nothing.
         */
        @Synchronized fun disconnected(address: String) { addresses.remove(address) }
        @Synchronized fun clear() { addresses.clear() }
        @Synchronized fun any(): Boolean = addresses.isNotEmpty()
    }
}
