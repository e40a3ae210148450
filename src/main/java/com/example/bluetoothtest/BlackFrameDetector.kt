package com.example.bluetoothtest

class BlackFrameDetector(
    private val blackMeanLuma: Double = BLACK_MEAN_LUMA,
    private val blackForMs: Long = BLACK_FOR_MS,
    private val minSamples: Int = MIN_SAMPLES,
) {
    /**
     * Long.MIN_VALUE means no black run is in progress.
     */
    private var blackSinceMs = Long.MIN_VALUE // timestamp where the current black run began
    private var samples = 0
    private var fired = false

    fun onSample(nowMs: Long, meanLuma: Double): Boolean {
        // Fires at most once per instance because nothing clears fired.
        if (fired) return false
        if (meanLuma >= blackMeanLuma) {
            blackSinceMs = Long.MIN_VALUE
            samples = 0
            return false
        }
        if (blackSinceMs == Long.MIN_VALUE) blackSinceMs = nowMs
        // Firing needs both conditions. With the defaults, at least three samples whose run spans
        // 2000 ms or more.
        samples++
        if (samples < minSamples || nowMs - blackSinceMs < blackForMs) return false
        fired = true
        return true
    }

    companion object {
        /** Mean luma threshold below which a frame counts as black. */
        const val BLACK_MEAN_LUMA = 2.0

        /** A run of black must span at least this long to fire. */
        const val BLACK_FOR_MS = 2_000L

        /** Consecutive low-luma samples required before firing. */
        const val MIN_SAMPLES = 3

        /** Strided mean-luma estimate from a Y plane. */
        fun sampledMeanLuma(width: Int, height: Int, plane: LumaPlane, step: Int = 16): Double {
            // Empty dimensions report full brightness, so they never count as black.
            if (width <= 0 || height <= 0) return 255.0
            var sum = 0L
            var count = 0
            // Samples the centre of each step cell: step=16 reads 8, 24, 40 and so on. A plane
            // narrower than step/2 yields no samples and reads as 255.
            var y = step / 2
            while (y < height) {
                var x = step / 2
                while (x < width) {
                    sum += plane.luma(x, y)
                    count++
                    x += step
                }
                y += step
            }
            return if (count == 0) 255.0 else sum.toDouble() / count
        }
    }
}
