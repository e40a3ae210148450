package com.example.bluetoothtest

/**
 * One drain-rate measurement from a link write loop: the window span
 * (nanoTime), bytes offered and bytes actually written in it, the live backlog
 * age, whether a just-queued large frame was excused, and the measured link
 * throughput (kbit/s).
 *
 * The remaining fields default to "not reported": `childLate`, `peer`, the
 * window's `thinnedFrames`/`shedFrames` counts, `largeFrameAgeMs` (-1 = none),
 * `deliveredKbps`, `peerQueueMs` (-1 = unknown) and `reverseLateMaxMs`
 * (null = absent).
 */
data class LinkRateSample(
    val windowNs: Long,
    val offeredBytes: Long,
    val sentBytes: Long,
    val backlogAgeMs: Int,
    val largeFrameGrace: Boolean,
    val measuredLinkKbps: Int = 0,
    val childLate: Boolean = false,
    val peer: String = "",
    val thinnedFrames: Long = 0,
    val shedFrames: Long = 0,
    val largeFrameAgeMs: Int = -1,
    val deliveredKbps: Int = 0,
    val peerQueueMs: Int = -1,
    val reverseLateMaxMs: Long? = null,
)
