package com.example.bluetoothtest

/**
 * Throttles key-frame requests with an adaptive interval:
 *  - start at [minIntervalNs],
 *  - double (up to [maxIntervalNs]) when an honored request arrives within twice the current interval, and
 *  - snap back to [minIntervalNs] after [calmResetNs] without one.
 *
 * Forced requests bypass the throttle entirely. The clock is passed in as a parameter.
 */

class KeyFrameRequestBackoff(
    private val minIntervalNs: Long = 1_000_000_000L,
    private val maxIntervalNs: Long = 8_000_000_000L,
    private val calmResetNs: Long = 10_000_000_000L,
) {
    private var lastHonoredNs: Long? = null
    private var intervalNs: Long = minIntervalNs

    /** Time in milliseconds since the last request that was actually honored, or null if none was. */
    @Synchronized
    fun sinceLastHonoredMs(nowNs: Long): Long? = lastHonoredNs?.let { (nowNs - it) / 1_000_000L }

    /** The interval a new request must wait out. */
    @Synchronized
    fun currentIntervalMs(): Long = intervalNs / 1_000_000L

    /**
     * True when the encoder should actually produce a sync frame. A request inside the current interval is
     * dropped.
     */
    fun shouldHonor(nowNs: Long, force: Boolean): Boolean = synchronized(this) {
        val last = lastHonoredNs
        // A forced or first request records its time but leaves the interval unchanged.
        if (force || last == null) {
            lastHonoredNs = nowNs
            return true
        }
        val sinceLast = nowNs - last
        // Dropped requests do not move lastHonoredNs, so repeated requests cannot extend the wait.
        if (sinceLast < intervalNs) return false
        // With a 1 s interval, a request 1.5 s after the last doubles it to 2 s. A request 10 s or
        // more after the last resets it to 1 s.
        intervalNs = when {
            sinceLast >= calmResetNs -> minIntervalNs
            // keep doubling while requests stay bursty
            sinceLast < intervalNs * 2 -> (intervalNs * 2).coerceAtMost(maxIntervalNs)
            else -> intervalNs
        }
        lastHonoredNs = nowNs
        true
    }
}
