package com.example.bluetoothtest

/**
 * Tracks bytes sent above or below target and moves scaleExponent within -STEPS..0, so scale runs
 * from 0.25 to 1; exponent -10 gives 0.5.
 */
class EncoderBitrateAdjuster {
    companion object {
        const val STEPS = 20
        // The scale runs from 1/MAX_SCALE up to 1 over STEPS exponent steps.
        const val MAX_SCALE = 4.0
        const val ADJUSTMENT_SECONDS = 3.0
        // Gaps between frames beyond this are clamped rather than believed.
        const val MAX_FRAME_US = 500_000L
        private const val BITS_PER_BYTE = 8.0
    }

    var targetBps = 0
        private set
    var scaleExponent = 0
        private set
    var adjustments = 0
        private set
    var deviationBytes = 0.0
        private set
    var ceilingHolds = 0
        private set

    private var sinceAdjustmentUs = 0L
    private var windowFrames = 0
    private var windowCeilingFrames = 0
    private var lastPtsUs = Long.MIN_VALUE

    val scale: Double
        get() = Math.pow(MAX_SCALE, scaleExponent.toDouble() / STEPS)

    /**
     * The result stays within 1..target; with target 2_000_000 and exponent -20 this gives
     * 500_000.
     */
    fun adjustedBps(target: Int = targetBps): Int =
        (target * scale).toInt().coerceIn(1, target.coerceAtLeast(1))

    fun setTarget(bps: Int) {
        // Non-positive or unchanged targets are ignored, so deviation is never rescaled by zero.
        if (bps <= 0 || bps == targetBps) return
        // When the target drops, the accumulated deviation shrinks with it.
        if (targetBps > 0 && bps < targetBps) {
            deviationBytes = deviationBytes * bps / targetBps
        }
        targetBps = bps
    }

    /**
     * Accounts one delivered frame and returns true when [scaleExponent] moved.
     *
     * When more than half of the frames in a window were at the quantizer
     * ceiling, an overshoot is held at one second of target instead of
     * lowering the scale.
     */
    fun onEncodedFrame(
        ptsUs: Long,
        bytes: Int,
        nominalFps: Int,
        atQuantizerCeiling: Boolean = false
    ): Boolean {
        // Rejected frames do not count toward the window or the elapsed time.
        if (targetBps <= 0 || nominalFps <= 0 || bytes < 0) return false
        windowFrames++
        if (atQuantizerCeiling) windowCeilingFrames++

        val durationUs = if (lastPtsUs == Long.MIN_VALUE || ptsUs <= lastPtsUs) {
            // A first or non-increasing timestamp falls back to the nominal frame time, 33_333 us
            // at 30 fps.
            1_000_000L / nominalFps
        } else {
            (ptsUs - lastPtsUs).coerceAtMost(MAX_FRAME_US)
        }
        lastPtsUs = ptsUs

        // The byte budget is targetBps / 8 per second; at 8_000_000 bps a 33_333 us frame is
        // allowed about 33_333 bytes.
        deviationBytes += bytes - targetBps / BITS_PER_BYTE * durationUs / 1_000_000.0
        sinceAdjustmentUs += durationUs
        // Overshoot is bounded at ADJUSTMENT_SECONDS of target; undershoot at one
        // second while the scale is already at its top, otherwise like overshoot.
        val threshold = targetBps / BITS_PER_BYTE
        val cap = ADJUSTMENT_SECONDS * threshold
        deviationBytes = deviationBytes.coerceIn(
            if (scaleExponent >= 0) -threshold else -cap,
            cap
        )

        // The scale moves only after more than ADJUSTMENT_SECONDS of frame time has accumulated.
        if (sinceAdjustmentUs <= ADJUSTMENT_SECONDS * 1_000_000) return false
        sinceAdjustmentUs = 0

        // A strict majority is needed: 5 of 10 frames at the ceiling is not proof.
        val provenCeiling = windowCeilingFrames * 2 > windowFrames
        windowFrames = 0
        windowCeilingFrames = 0

        val before = scaleExponent
        if (deviationBytes > targetBps / BITS_PER_BYTE && provenCeiling) {
            // The encoder cannot go lower; keep only one second of excess.
            ceilingHolds++
            deviationBytes = targetBps / BITS_PER_BYTE
        } else when {
            deviationBytes > targetBps / BITS_PER_BYTE -> {
                // One step per second of excess, rounded; 2.6 seconds over target lowers the
                // exponent by 3.
                val steps = (deviationBytes / (targetBps / BITS_PER_BYTE) + 0.5).toInt()
                scaleExponent = (scaleExponent - steps).coerceAtLeast(-STEPS)
                deviationBytes = targetBps / BITS_PER_BYTE
            }
            deviationBytes < -targetBps / BITS_PER_BYTE -> {
                val steps = (-deviationBytes / (targetBps / BITS_PER_BYTE) + 0.5).toInt()
                // The exponent never goes above 0, so the scale never exceeds 1.
                scaleExponent = (scaleExponent + steps).coerceAtMost(0)
                deviationBytes = -targetBps / BITS_PER_BYTE
            }
        }
        if (scaleExponent == before) return false
        adjustments++
        return true
    }
}
