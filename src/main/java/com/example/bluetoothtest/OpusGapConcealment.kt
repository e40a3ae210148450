package com.example.bluetoothtest

/**
 * Plans what a gap in the received Opus sequence becomes before resynchronizing on the packet at
 * [packetPtsUs]: PLC frames cover the dropout, and the single [OpusGapPlan.fecForLast] frame is
 * recovered from that packet's embedded redundancy when it carries FEC.
 *
 * Pure and device-independent.
 */
object OpusGapConcealment {
    /** Default upper bound on concealed audio per gap. */
    const val DEFAULT_MAX_CONCEAL_US = 100_000L

    fun plan(
        /** PTS the decoder expects next (previous packet end), null before the first packet. */
        expectedPtsUs: Long?,
        packetPtsUs: Long,
        frameUs: Long,
        /** FEC is recoverable only from the IMMEDIATELY following packet. */
        packetHasFec: Boolean,
        maxConcealUs: Long = DEFAULT_MAX_CONCEAL_US,
    ): OpusGapPlan {
        if (expectedPtsUs == null || frameUs <= 0L) return OpusGapPlan.NONE
        val gapUs = packetPtsUs - expectedPtsUs
        // A gap under half a frame, including a negative one, counts as on time.
        if (gapUs < frameUs / 2L) return OpusGapPlan.NONE // on time (±0.5 frame quantization)
        // Rounds to the nearest frame. With 20_000 us frames, a 50_000 us gap gives (50_000 +
        // 10_000) / 20_000 = 3 frames.
        val lost = ((gapUs + frameUs / 2L) / frameUs).toInt()
        // The default cap with 20_000 us frames is 5 frames.
        val maxLost = (maxConcealUs / frameUs).toInt().coerceAtLeast(0)
        val conceal = minOf(lost, maxLost)
        // Reached only when one frame exceeds maxConcealUs, and the whole gap is then reported
        // uncovered.
        if (conceal == 0) return OpusGapPlan(0, false, expectedPtsUs, frameUs, uncoveredUs = gapUs)
        // FEC replaces the PLC on the LAST concealed frame, which is recoverable only when the
        // concealment still reaches the packet AND that packet carries redundancy.
        val fecLast = conceal == lost && packetHasFec
        // Rounding up can overshoot the gap, so uncoveredUs is clamped at zero.
        return OpusGapPlan(
            concealFrames = conceal,
            fecForLast = fecLast,
            firstConcealPtsUs = expectedPtsUs,
            frameUs = frameUs,
            uncoveredUs = (gapUs - conceal * frameUs).coerceAtLeast(0L),
        )
    }
}
