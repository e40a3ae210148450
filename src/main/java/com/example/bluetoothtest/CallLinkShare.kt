package com.example.bluetoothtest

/**
 * Call video bitrate cap driven by reverse-lane lateness: two consecutive late windows cut the cap
 * by [DECREASE] (never below floorBps); five calm windows raise it by [INCREASE] until it reaches
 * the requested rate, where the cap is dropped.
 */
class CallLinkShare(
    private val floorBps: Int,
) {
    companion object {
        const val STALL_LATE_MS = 250L
        const val STALL_WINDOWS = 2
        const val RECOVER_WINDOWS = 5
        const val DECREASE = 0.75
        const val INCREASE = 1.15
    }

    private var stallWindows = 0
    private var calmWindows = 0
    var capBps: Int? = null
        private set
    var lastReason: String = "none"
        private set

    /** A null [reverseLateMaxMs] leaves the state unchanged. Returns whether the cap changed. */
    fun onWindow(
        reverseLateMaxMs: Long?,
        sendingBps: Int,
        requestedBps: Int,
    ): Boolean {
        if (reverseLateMaxMs == null) return false
        if (reverseLateMaxMs >= STALL_LATE_MS) {
            calmWindows = 0
            // One late window does not cut the cap. The counter resets after each cut, so the next
            // cut needs two more late windows.
            if (++stallWindows < STALL_WINDOWS) return false
            stallWindows = 0
            // Cuts from the lower of the cap and the actual send rate. For example, with no cap
            // and sending 2_000_000, the cap becomes 1_500_000.
            val base = minOf(capBps ?: sendingBps, sendingBps)
            // For example, with floorBps 300_000, a base of 350_000 gives 262_500, which is lifted
            // to 300_000.
            val next = maxOf(floorBps, kotlin.math.round(base * DECREASE).toInt())
            // At the floor, further stalls return false and leave lastReason unchanged.
            if (capBps != null && next == capBps) return false
            capBps = next
            lastReason = "reverse_late_${reverseLateMaxMs}ms"
            return true
        }
        stallWindows = 0
        // Calm windows are counted only while a cap exists.
        val cap = capBps ?: return false
        if (++calmWindows < RECOVER_WINDOWS) return false
        calmWindows = 0
        val raised = kotlin.math.round(cap * INCREASE).toInt()
        // For example, a cap of 1_500_000 rises to 1_725_000. If requestedBps is 1_700_000 or
        // less, the cap is dropped instead.
        capBps = if (raised >= requestedBps) null else raised
        lastReason = if (capBps == null) "recovered" else "reverse_calm"
        return true
    }

    /**
     * The cap only ever lowers the target, never raises it.
     */
    fun apply(targetBps: Int): Int = capBps?.let { minOf(it, targetBps) } ?: targetBps

    /**
     * Rates are shown in kbps, truncated by integer division.
     */
    fun line(
        requestedBps: Int,
        targetBps: Int,
    ): String =
        "call_link_share: requested=${requestedBps / 1000} | target=${targetBps / 1000} | " +
            "effective=${apply(targetBps) / 1000} | cap=${capBps?.let { it / 1000 } ?: "none"} | reason=$lastReason"
}
