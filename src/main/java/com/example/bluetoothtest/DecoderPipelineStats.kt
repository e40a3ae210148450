/*
 * Bundles decoder pipeline counters: queue stats, frames queued, submitted and rendered, plus
 * three latency snapshots.
 */
package com.example.bluetoothtest

data class DecoderPipelineStats(
    val queue: EncodedFrameQueueStats,
    val queuedToDecoderFrames: Int,
    val submittedForRenderFrames: Int,
    val renderedFrames: Int,
    val decoderWait: LatencySnapshot,
    val scheduledRenderDelay: LatencySnapshot,
    val renderedFrameInterval: LatencySnapshot
)
