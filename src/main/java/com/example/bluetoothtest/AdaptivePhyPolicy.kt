package com.example.bluetoothtest

/**
 * The adaptive-PHY revert decision: watches write windows on a 2M link and decides once
 * whether to keep 2M, move to 1M, or report the link as stalled.
 */
class AdaptivePhyPolicy(
    private val windowMs: Long = WINDOW_MS,
    private val slowWindows: Int = SLOW_WINDOWS,
) {
    /** What the write that closed a window tells its caller to do. */
    enum class Verdict { NONE, KEEP, MOVE_TO_1M, STALLED }

    private var windowStartMs = -1L
    private var bytes = 0L
    private var blockedMs = 0L
    private var warmedUp = false
    private var decided = false
    private val backloggedKbps = ArrayList<Int>()

    /** The last closed window's throughput, or the mean of the counted windows once decided. */
    var lastKbps = 0
        private set
    /** The last closed window's blocked fraction. */
    var lastBlockedFraction = 0.0
        private set

    /**
     * Accounts one write. When a window of [windowMs] closes, it counts toward the verdict
     * only on 2M, with a positive [oneEventKbps], blocked at least [BACKLOG_FRACTION] of the
     * window and not on [sharedAirtime]; the first such window is skipped. After
     * [slowWindows] counted windows their mean throughput is compared with [oneEventKbps]
     * and the policy decides no more.
     */
    @Synchronized
    fun onWrite(
        nowMs: Long, writeBytes: Int, writeBlockedMs: Long, onTwoM: Boolean,
        oneEventKbps: Int, sharedAirtime: Boolean = false,
    ): Verdict {
        // Once decided, counters are frozen and lastKbps keeps the mean.
        if (decided) return Verdict.NONE
        // The first window starts when the first write began blocking, so its blocked time falls
        // inside the window.
        if (windowStartMs < 0) windowStartMs = nowMs - writeBlockedMs
        bytes += writeBytes
        blockedMs += writeBlockedMs
        val elapsed = nowMs - windowStartMs
        if (elapsed < windowMs) return Verdict.NONE
        // Bytes times 8 per millisecond is kbit/s: 500,000 bytes over 2000 ms gives 2000.
        val kbps = (bytes * 8 / elapsed).toInt()
        val blockedFraction = blockedMs.toDouble() / elapsed
        windowStartMs = nowMs
        bytes = 0L
        blockedMs = 0L
        lastKbps = kbps
        lastBlockedFraction = blockedFraction
        // Uncounted windows still reset the counters and update lastKbps and lastBlockedFraction.
        if (!onTwoM || blockedFraction < BACKLOG_FRACTION || oneEventKbps <= 0) return Verdict.NONE
        if (sharedAirtime) return Verdict.NONE
        // Only a backlogged 2M window sets warmedUp.
        if (!warmedUp) {
            // The first backlogged window is not counted.
            warmedUp = true
            return Verdict.NONE
        }
        backloggedKbps.add(kbps)
        if (backloggedKbps.size < slowWindows) return Verdict.NONE
        // Decided once: later writes all return NONE.
        decided = true
        // Integer mean, truncated: 100, 101 and 103 give 101.
        val meanKbps = backloggedKbps.sum() / backloggedKbps.size
        lastKbps = meanKbps
        return when {
            // With oneEventKbps 131, a mean under 32.75 is STALLED and over 163.75 is KEEP.
            meanKbps * 4 < oneEventKbps -> Verdict.STALLED
            meanKbps * 4 > oneEventKbps * 5 -> Verdict.KEEP
            else -> Verdict.MOVE_TO_1M
        }
    }

    companion object {
        const val WINDOW_MS = 2000L
        const val SLOW_WINDOWS = 3
        /**
         * oneEventKbps(15.0) is 1976 / 15 = 131.7, truncated to 131.
         */
        const val DEFAULT_INTERVAL_MS = 15.0
        /** A window blocked at least this fraction of its length counts as backlogged. */
        const val BACKLOG_FRACTION = 0.5

        /** The kbit/s carried by one 1976-bit write every [intervalMs]; 0 for a non-positive interval. */
        fun oneEventKbps(intervalMs: Double): Int =
            if (intervalMs <= 0) 0 else (1976.0 / intervalMs).toInt()
    }
}
