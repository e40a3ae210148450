package com.example.bluetoothtest

/**
 * Turns lag samples into playback-speed changes measured against a baseline lag.
 */
class AudioPlayoutSync(private val baselineSamples: Int = BASELINE_SAMPLES) {

    companion object {
        /** Samples that establish the floor before any correction is taken. */
        const val BASELINE_SAMPLES = 25

        /** Lag error within which the speed stays at 1x. */
        const val DEAD_BAND_MS = 40L

        /** Fraction of speed change per excess millisecond. */
        const val GAIN_PER_MS = 0.00025f

        /** Bounds on the corrected playback speed. */
        const val MIN_SPEED = 0.96f
        const val MAX_SPEED = 1.06f

        /** Smallest speed change worth applying. */
        const val MIN_STEP = 0.01f

        /** Slack under [MIN_STEP] so a step of exactly [MIN_STEP] is still applied. */
        private const val STEP_TOLERANCE = 0.0005f
    }

    var speed: Float = 1f
        private set

    private var baselineSum = 0L
    private var baselineCount = 0
    private var baselineMs: Long? = null

    /** The lag this controller treats as zero, once enough samples arrived. */
    val baselineLagMs: Long? get() = baselineMs

    /**
     * The speed to run the codec at, if it has to change.
     *
     * Null means "leave it alone": while the baseline is still being
     * collected, or when the change would be smaller than [MIN_STEP].
     */
    fun onSample(lagMs: Long): Float? {
        val baseline = baselineMs
        if (baseline == null) {
            baselineSum += lagMs
            baselineCount++
            if (baselineCount >= baselineSamples) {
                // Integer mean, e.g. a sum of 2_510 over 25 samples gives 100 ms.
                baselineMs = baselineSum / baselineCount
            }
            return null
        }

        val excessMs = lagMs - baseline
        val wanted = when {
            kotlin.math.abs(excessMs) <= DEAD_BAND_MS -> 1f
            else ->
                (1f + excessMs * GAIN_PER_MS).coerceIn(MIN_SPEED, MAX_SPEED)
        }

        // Skip changes below the step floor, except a return to exactly 1x.
        if (kotlin.math.abs(wanted - speed) < MIN_STEP - STEP_TOLERANCE && wanted != 1f) return null
        // Already at 1x, so there is nothing to apply.
        if (wanted == 1f && speed == 1f) return null

        speed = wanted
        return wanted
    }
}
