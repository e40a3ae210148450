package com.example.bluetoothtest

/**
 * Decides on the sender side whether a discardable frame is dropped, based on
 * how long the send backlog has waited.
 */
object TemporalLayerThinning {
    /** Backlog age from which discardable frames are dropped: half the automatic playback delay. */
    val THIN_BACKLOG_MS: Long = PlaybackDelayProfile.AUTO.delayMs / 2

    /**
     * True when [discardable] (an enhancement-layer frame) should be dropped
     * because the oldest unsent frame already waited [backlogAgeMs].
     */
    fun shouldThin(discardable: Boolean, backlogAgeMs: Long): Boolean =
        discardable && backlogAgeMs >= THIN_BACKLOG_MS
}
