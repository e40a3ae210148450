/*
 * Holds one video configuration and derives the key-frame interval and queue capacity from it. The
 * companion lists the selectable resolutions and frame rates, the bit-rate and latency ranges with
 * their steps, and a default.
 */
package com.example.bluetoothtest

import kotlin.math.ceil

data class VideoSettings(
    val resolution: VideoResolution,
    val fps: Int,
    val bitRate: Int,
    val latencyMs: Int,
) {
    /**
     * This is constant whatever the fps or resolution.
     */
    val keyFrameIntervalSeconds: Int
        get() = NORMAL_KEY_FRAME_INTERVAL_SECONDS

    // 지연 시간 동안 쌓이는 비디오 프레임과 오디오 패킷 수 (최소 2)
    val queueCapacity: Int
        get() = maxOf(2, ceil((fps + AUDIO_PACKETS_PER_SECOND) * latencyMs / 1000.0).toInt())

    companion object {
        // Ordered smallest first; DEFAULT takes the first entry.
        val RESOLUTIONS = listOf(
            VideoResolution(426, 240, "240p"),
            VideoResolution(640, 360, "360p"),
            VideoResolution(854, 480, "480p"),
        )
        val FPS_OPTIONS = listOf(
            15,
            24,
            30,
        )
        // 100 to 1500 in steps of 25 gives 57 values.
        const val MIN_BIT_RATE_KBPS = 100
        const val MAX_BIT_RATE_KBPS = 1500
        const val BIT_RATE_STEP_KBPS = 25
        // 250 to 6000 in steps of 250 gives 24 values.
        const val MIN_LATENCY_MS = 250
        const val MAX_LATENCY_MS = 6000
        const val LATENCY_STEP_MS = 250
        private const val NORMAL_KEY_FRAME_INTERVAL_SECONDS = 60
        // Added to fps in queueCapacity. For DEFAULT, ceil((15+50)*500/1000.0) = ceil(32.5) = 33.
        private const val AUDIO_PACKETS_PER_SECOND = 50

        val DEFAULT = VideoSettings(RESOLUTIONS.first(), 15, 200_000, 500)
    }
}
