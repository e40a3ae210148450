/*
 * Holds one timing event and works out its differences from the target, codec listener delay, in
 * nanoseconds.
 */
package com.example.bluetoothtest

data class VideoPresentationTimingEvent(
    val kind: VideoPresentationEventKind,
    val match: VideoPresentationMatch,
    val generation: Long,
    val mediaPtsUs: Long?,
    val targetNs: Long?,
    val releaseCallNs: Long?,
    val reportedNs: Long?,
    val observedNowNs: Long,
    val unseenEarlierTextureReleases: Int = 0,
    val sequence: Long = 0
) {
    val observedMinusTargetNs: Long? = targetNs?.let { observedNowNs - it }
    /**
     * For a matched texture, the reported time equals the target, so this is 0.
     */
    val reportedMinusTargetNs: Long? = reportedNs?.let { value -> targetNs?.let { value - it } }
    val codecListenerDelayNs: Long? =
        if (kind == VideoPresentationEventKind.CODEC) reportedNs?.let { observedNowNs - it } else null
}
