/*
 * Point-in-time snapshot of an EncodedFrameQueue's depth, bytes, oldest age and drop counters.
 */
package com.example.bluetoothtest

data class EncodedFrameQueueStats(
    val depth: Int,
    val capacity: Int,
    val queuedBytes: Long,
    val oldestFrameAgeMs: Int,
    val droppedFrames: Long,
    val needsKeyFrame: Boolean,
    val thinnedFrames: Long = 0
)
