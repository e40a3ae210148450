package com.example.bluetoothtest

import kotlin.math.abs

/**
 * Scales the encoder bitrate by watching how close the VP9 quantizer sits to
 * a given floor.
 *
 * Reads the p50 of q_idx over a window (one second by default) and only moves
 * with hysteresis:
 *  - median below the floor -> scale down by STEP_DOWN, never below minFactor;
 *  - median between the floor and the floor plus RELEASE_MARGIN -> hold;
 *  - median more than RELEASE_MARGIN above the floor -> scale back up by
 *    STEP_UP, never above 1.0.
 */
class QuantizerHeadroomGovernor(
    private val floorQIdx: Int,
    private val minFactor: Double = MIN_FACTOR,
    private val windowNs: Long = WINDOW_NS
) {
    /** Current bitrate factor in [minFactor, 1.0]. */
    var factor: Double = 1.0
        private set

    private val window = ArrayList<Int>()
    private var windowStartNs = Long.MIN_VALUE

    /** Last evaluated window median q_idx (-1 before the first window). */
    var lastWindowMedian: Int = -1
        private set

    /**
     * Record one frame's q_idx at [nowNs] (ns). Returns a new bitrate factor
     * when the evaluated window moves the ceiling, otherwise null. Negative
     * indices (no bitstream reading) are ignored.
     */
    fun onFrame(qIdx: Int, nowNs: Long): Double? {
        if (qIdx < 0) return null
        // Long.MIN_VALUE means no window is open yet, so the first valid frame starts the window
        // and earlier time is not counted.
        if (windowStartNs == Long.MIN_VALUE) windowStartNs = nowNs
        window.add(qIdx)
        // The window closes on the first frame at or past windowNs, and that frame is part of the
        // median.
        if (nowNs - windowStartNs < windowNs) return null

        // Takes the upper median when the count is even, e.g. [10, 20, 30, 40] gives 30.
        val median = window.sorted()[window.size / 2]
        lastWindowMedian = median
        window.clear()
        windowStartNs = nowNs

        val next = when {
            // Example: from 1.0, four steps down give 0.8, 0.64, 0.512, 0.41; the fifth (0.328) is
            // clamped to 0.35.
            median < floorQIdx -> (factor * STEP_DOWN).coerceAtLeast(minFactor)
            median > floorQIdx + RELEASE_MARGIN -> (factor * STEP_UP).coerceAtMost(1.0)
            else -> factor
        }
        // The tolerance absorbs float error, so a factor already clamped at minFactor or 1.0
        // returns null instead of repeating.
        if (abs(next - factor) < 1e-9) return null
        factor = next
        return next
    }

    companion object {
        const val WINDOW_NS = 1_000_000_000L
        const val STEP_DOWN = 0.8
        const val STEP_UP = 1.15
        const val MIN_FACTOR = 0.35
        const val RELEASE_MARGIN = 40
    }
}
