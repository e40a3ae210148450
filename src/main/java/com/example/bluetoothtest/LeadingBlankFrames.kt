package com.example.bluetoothtest

import kotlin.math.abs

/**
 * Detects and drops the run of near-black, neutral-chroma frames at the start of a stream.
 *
 * The check is bounded: no more than [MAX_FRAMES] drops, and only within [MAX_MS] of the first
 * frame checked. The first frame that is not blank, or that falls outside these bounds, ends the
 * check for good.
 */
class LeadingBlankFrames(
    private val enabled: () -> Boolean = { DebugTunables.dropLeadingBlankFrames },
) {
    var dropped: Int = 0
        private set
    // Stays false once done, even if enabled() later turns true again.
    val checking: Boolean get() = !done && enabled()

    private var done = false
    private var firstAtMs = -1L

    /**
     * @return true when this frame is one of the leading blank frames and must not be offered to
     *   the consumer.
     */
    fun drop(yMean: Double, uMean: Double, vMean: Double, nowMs: Long): Boolean {
        // While disabled, firstAtMs stays unset, so the time bound starts at the first frame
        // checked while enabled.
        if (done || !enabled()) return false
        if (firstAtMs < 0L) firstAtMs = nowMs

        val blank = isBlank(yMean, uMean, vMean)
        // Any one failing condition ends the check, so a blank frame after a visible one is never
        // dropped, and at most MAX_FRAMES are.
        if (!blank || dropped >= MAX_FRAMES || nowMs - firstAtMs >= MAX_MS) {
            done = true
            return false
        }
        dropped++
        return true
    }

    companion object {
        const val MAX_FRAMES = 15
        const val MAX_MS = 1_000L
        // A blank frame has near-zero luma and both chroma means within a level of neutral 128.
        const val LUMA_MAX = 1.0
        const val CHROMA_TOLERANCE = 1.0

        /**
         * Example: means 0.5, 128.4, 127.2 are blank; a luma of exactly 1.0 is not.
         */
        fun isBlank(yMean: Double, uMean: Double, vMean: Double): Boolean =
            yMean < LUMA_MAX &&
                abs(uMean - 128.0) <= CHROMA_TOLERANCE &&
                abs(vMean - 128.0) <= CHROMA_TOLERANCE
    }
}
