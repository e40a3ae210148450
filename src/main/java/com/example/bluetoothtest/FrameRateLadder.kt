package com.example.bluetoothtest

// ============================================================
// Frame-rate ladder: from the requested FPS down to a minimum FPS.
// ============================================================

internal data class FrameRateLadder(
    val requestedFps: Int,
    /** Lowest FPS the ladder may step down to. */
    val minimumFps: Int,
    /** Throughput floor in bits per second; null when not set. */
    val floorBps: Int? = null,
    /** Maps a rung's FPS to a rate; null when not set. */
    val curve: ((rungFps: Int) -> Int)? = null,
) {
    /**
     * Multiplying as Long first keeps pixels times fps from overflowing Int; e.g. 1920×1080×30×0.1
     * = 6,220,800 bps.
     */
    companion object {
        /** Bits per pixel used for the throughput floor. */
        const val FLOOR_BITS_PER_PIXEL = 0.1

        /** Throughput floor: pixels × fps × [FLOOR_BITS_PER_PIXEL], truncated to an Int. */
        fun floorBpsFor(width: Int, height: Int, fps: Int): Int =
            (width.toLong() * height * fps * FLOOR_BITS_PER_PIXEL).toInt()
    }
}
