package com.example.bluetoothtest

/**
 * Detects a live-but-dead capture stream on the data path: a source that keeps
 * delivering frames of nothing but zeroes.
 *
 * Fires exactly once when the source delivers continuous silence for at least
 * [thresholdMs], then stays quiet until real audio arrives — which also re-arms it.
 */
class CaptureSilenceDetector(frameMs: Long, thresholdMs: Long = THRESHOLD_MS) {
    /**
     * Ceiling division with a floor of one frame. Example: a 2000 ms threshold with 20 ms frames
     * needs 100 frames; with 30 ms frames it needs 67 (2010 ms).
     */
    private val framesNeeded = ((thresholdMs + frameMs - 1) / frameMs).toInt().coerceAtLeast(1)
    private var zeroFrames = 0

    /** One-shot latch: a silent stream fires once, the next real frame re-arms it. */
    private var fired = false

    /** Folds one frame's signal-level peak in; true once, when the stream has been continuously silent long enough. */
    fun onFrame(peak: Int): Boolean =
        if (peak != 0) {
            zeroFrames = 0
            fired = false
            false
        } else {
            zeroFrames += 1
            // After firing, zeroFrames keeps growing but only a nonzero peak or reset() re-arms
            // the latch.
            if (zeroFrames >= framesNeeded && !fired) {
                fired = true
                true
            } else {
                false
            }
        }

    /**
     * Re-arms without needing a real frame.
     */
    fun reset() {
        zeroFrames = 0
        fired = false
    }

    companion object {
        const val THRESHOLD_MS = 2000L
    }
}
