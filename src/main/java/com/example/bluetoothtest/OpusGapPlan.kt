package com.example.bluetoothtest

/** What the Opus decoder must synthesize before (or without) the current packet. */
data class OpusGapPlan(
    /** Lost frames to conceal; the last one uses FEC when [fecForLast]. */
    val concealFrames: Int,
    val fecForLast: Boolean,
    /** PTS of the first concealed frame. */
    val firstConcealPtsUs: Long,
    val frameUs: Long,
    /** Part of the gap not covered by concealment. */
    val uncoveredUs: Long,
) {
    /**
     * The FEC frame is counted inside concealFrames. For example, 3 concealed frames with FEC
     * leave 2 PLC frames.
     */
    val plcFrames: Int get() = concealFrames - if (fecForLast) 1 else 0

    companion object {
        /**
         * Zero frames, so its PTS and frame length carry no meaning.
         */
        val NONE = OpusGapPlan(0, false, 0L, 0L, 0L)
    }
}
