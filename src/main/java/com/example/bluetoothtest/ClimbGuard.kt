/*
 * Judges from queue-delay samples whether a rate may climb and whether the link is congested.
 * onSample adds backlog and peer queue ages, with negatives as zero, and records the last unclean
 * and congested times plus the start of any current congested or severe run. The query methods
 * compare these against the caller's clock, so both must use one time base.
 */
package com.example.bluetoothtest

class ClimbGuard(
    private val holdMs: Long = HOLD_MS,
    private val queueBoundMs: Int = QUEUE_BOUND_MS,
    private val congestedMs: Int = CONGESTED_MS,
) {
    private var lastUncleanMs = Long.MIN_VALUE
    private var lastCongestedMs = Long.MIN_VALUE
    /**
     * -1 means no current run; any non-congested sample resets it, so sustainedCongestion needs an
     * unbroken run.
     */
    private var congestedSinceMs = -1L
    private var severeSinceMs = -1L
    private var samples = 0

    fun onSample(backlogAgeMs: Int, peerQueueMs: Int, childLate: Boolean, nowMs: Long) {
        samples++
        val totalMs = backlogAgeMs.coerceAtLeast(0) + peerQueueMs.coerceAtLeast(0)
        if (totalMs > queueBoundMs || childLate) lastUncleanMs = nowMs
        val congested = totalMs >= congestedMs || (childLate && totalMs > queueBoundMs)
        if (congested) lastCongestedMs = nowMs
        if (congested) {
            if (congestedSinceMs < 0L) congestedSinceMs = nowMs
        } else {
            congestedSinceMs = -1L
        }
        val severe = totalMs >= SEVERE_MS || (childLate && totalMs >= congestedMs)
        if (severe) {
            if (severeSinceMs < 0L) severeSinceMs = nowMs
        } else {
            severeSinceMs = -1L
        }
    }

    fun sustainedCongestion(nowMs: Long, minMs: Long): Boolean =
        congestedSinceMs >= 0L && nowMs - congestedSinceMs >= minMs

    fun severeCongestion(nowMs: Long, minMs: Long): Boolean =
        severeSinceMs >= 0L && nowMs - severeSinceMs >= minMs

    /**
     * No samples blocks climbing; an unclean sample at 10000 blocks it until 15000 with the
     * default hold.
     */
    fun climbAllowed(nowMs: Long, requiredCleanMs: Long = holdMs): Boolean =
        samples > 0 && (lastUncleanMs == Long.MIN_VALUE ||
            nowMs - lastUncleanMs >= requiredCleanMs)

    fun congested(nowMs: Long): Boolean =
        lastCongestedMs != Long.MIN_VALUE && nowMs - lastCongestedMs < CONGESTED_WINDOW_MS

    companion object {
        const val QUEUE_BOUND_MS = 150
        const val HOLD_MS = 5000L
        const val CONGESTED_MS = 400
        const val SEVERE_MS = 1000
        private const val CONGESTED_WINDOW_MS = 1500L
    }
}
