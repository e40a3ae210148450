package com.example.bluetoothtest

/**
 * Window aggregation of VP9 q_idx values for the benchmark.
 */
class QuantizerWindow {
    private val values = ArrayList<Int>()

    /** Record one frame's q_idx; negative means no bitstream reading. */
    fun record(qIdx: Int) {
        if (qIdx >= 0) values.add(qIdx)
    }

    val samples: Int get() = values.size

    /**
     * One log line per window (null without samples) with p50/max/min and the
     * share of values at or above 250. Resets the window.
     */
    fun summaryAndReset(): String? {
        // An empty window logs nothing and leaves state untouched.
        if (values.isEmpty()) return null
        // Sorted copy taken before clearing; p50 is the upper median for even counts.
        val sorted = values.sorted()
        // Values at or above 250 are reported as the "at max" share.
        val atFloor = sorted.count { it >= 250 }
        values.clear()
        return "VP9 q_idx p50/max/min %d/%d/%d, at max %.0f%%".format(
            sorted[sorted.size / 2],
            sorted.last(),
            sorted.first(),
            atFloor * 100.0 / sorted.size
        )
    }
}
