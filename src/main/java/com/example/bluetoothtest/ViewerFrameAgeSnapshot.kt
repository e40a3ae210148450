package com.example.bluetoothtest

/** A point-in-time reading. Everything here is derived; nothing is stored as wall-clock time. */
data class ViewerFrameAgeSnapshot(
    val state: ViewerPictureState,
    val cause: ViewerStaleCause,
    /** Time since the last content frame, no matter why it stopped. -1 before the first one. */
    val sinceFrameMs: Long,
    /** How long the current staleness episode has lasted, or 0 when not stale. */
    val staleForMs: Long,
    /** Age of the content being presented right now, from the moment it arrived. -1 if unknown. */
    val frameAgeMs: Long,
    /** Part of [frameAgeMs] that is queue, not decode: newest received minus presented. */
    val behindReceivedMs: Long,
    /** Current playout delay. -1 if unknown. */
    val playoutDelayMs: Long,
    /** Longest gap between frames since the window was last reset. */
    val maxGapMs: Long,
    /** Staleness threshold in force for this source. */
    val thresholdMs: Long,
    val linkEpoch: Int,
    val staleEpisodes: Int,
    val recoveries: Int,
) {
    /**
     * This is derived from state only, not held separately.
     */
    val stale: Boolean get() = state == ViewerPictureState.STALE

    /** One line, prefix included, for the structured session log. */
    fun logLine(): String =
        "viewer_frame_age: state=${state.label}" +
            " | cause=${cause.label}" +
            " | sinceFrameMs=$sinceFrameMs" +
            " | frameAgeMs=$frameAgeMs" +
            " | behindReceivedMs=$behindReceivedMs" +
            " | playoutDelayMs=$playoutDelayMs" +
            " | maxGapMs=$maxGapMs" +
            " | thresholdMs=$thresholdMs" +
            " | staleEpisodes=$staleEpisodes" +
            " | recoveries=$recoveries" +
            " | linkEpoch=$linkEpoch"
}
