/*
 * Holds a millisecond summary of rendered-frame pacing and freezes, built by the tracker's
 * snapshot; the nullable fields stay null until a first frame is seen.
 */
package com.example.bluetoothtest

data class RenderedFrameContinuitySnapshot(
     val renderedFrames: Long,
     val startupMs: Double?,
     val observedActiveMs: Double,
     val freezeEvents: Long,
     val freezeDurationMs: Double,
     val freezeRatioPercent: Double,
     val freezeThresholdMs: Double,
     val surfaceFrameInterval: LatencySnapshot,
     val longestGapMs: Double = 0.0,
     val firstFrameAgoMs: Double? = null
)
