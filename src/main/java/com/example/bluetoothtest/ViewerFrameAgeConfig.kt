/*
 * Holds validated stale settings and turns a frame interval into a threshold in milliseconds.
 */
package com.example.bluetoothtest

data class ViewerFrameAgeConfig(
    val minStaleMs: Long = MIN_STALE_MS,
    val staleFrameIntervals: Int = STALE_FRAME_INTERVALS,
) {
    init {
        require(minStaleMs > 0) { "The stale floor must be positive" }
        require(staleFrameIntervals >= 1) { "At least one frame interval" }
    }

    /**
     * Takes the larger of the floor and the interval multiple: with the defaults, a 400 ms
     * interval gives max(1500, 1200) = 1500 ms, and 600 ms gives 1800 ms.
     */
    fun thresholdMs(frameIntervalMs: Long): Long =
        maxOf(minStaleMs, staleFrameIntervals * frameIntervalMs)

    companion object {
        const val MIN_STALE_MS: Long = 1_500L
        const val STALE_FRAME_INTERVALS: Int = 3
    }
}
