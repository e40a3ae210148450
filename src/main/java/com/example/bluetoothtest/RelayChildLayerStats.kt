package com.example.bluetoothtest

/**
 * Immutable vals; reflecting any changed count or level requires copy() or a new instance.
 */
data class RelayChildLayerStats(
    val level: RelayChildLevel,
    val offeredFullBytes: Long,
    val offeredBaseBytes: Long,
    val lastKeyFrameBytes: Int,
    val hasBaseLayer: Boolean,
    val hasAudio: Boolean,
    val keyFrameGrace: Boolean,
    val thinnedFrames: Long,
    val pausedFrames: Long,
    val shedEvents: Long,
    val keyFrameRequests: Long,
)
