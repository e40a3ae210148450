/*
 * Captures a video encoder's size ranges, alignments and per-size frame rates from its
 * capabilities, then answers size and frame-rate queries against that snapshot. measure builds it
 * by probing each sample size; sizeSupported checks ranges and alignment in either orientation;
 * fpsAt picks the smallest measured size covering a pixel count; label renders the points as text.
 */
package com.example.bluetoothtest

import android.media.MediaCodecInfo

/**
 * Measured size limits, alignments and frame rate points of a video
 * encoder, taken from its [MediaCodecInfo.VideoCapabilities].
 */
data class EncoderEnvelope(
    val minWidth: Int,
    val maxWidth: Int,
    val minHeight: Int,
    val maxHeight: Int,
    val widthAlignment: Int,
    val heightAlignment: Int,
    val fpsPoints: List<FpsPoint>,
) {
    fun sizeSupported(width: Int, height: Int): Boolean =
        // Either orientation is accepted.
        fits(width, height) || fits(height, width)

    /**
     * Alignments below 1 are treated as 1, so the remainder never divides by zero; e.g. 1280x720
     * with alignment 16 passes because both remainders are 0.
     */
    private fun fits(width: Int, height: Int): Boolean =
        width <= maxWidth && width >= minWidth &&
            height <= maxHeight && height >= minHeight &&
            width % widthAlignment.coerceAtLeast(1) == 0 &&
            height % heightAlignment.coerceAtLeast(1) == 0

    /**
     * Fps at the smallest measured point that still covers
     * [width] x [height], or null when nothing covers it.
     */
    fun fpsAt(width: Int, height: Int): Double? {
        // Pixel counts use Long so large products cannot overflow Int. For 800x450 (360000
        // pixels), 640x480 (307200) is skipped and 854x480 (409920) is chosen.
        val pixels = width.toLong() * height
        return fpsPoints
            .filter { it.width.toLong() * it.height >= pixels }
            .minByOrNull { it.width.toLong() * it.height }
            ?.fps
    }

    /**
     * Each point renders as source:WxH@fps with fps truncated, e.g. pp:1280x720@60.
     */
    fun label(): String =
        fpsPoints.joinToString(",") { "${it.source}:${it.width}x${it.height}@${it.fps.toInt()}" }

    companion object {
        val SAMPLE_SIZES = listOf(
            426 to 240, 640 to 360, 640 to 480, 854 to 480, 1280 to 720, 1920 to 1080,
        )
        private val SAMPLE_FPS = listOf(15, 24, 30, 60)

        fun measure(video: MediaCodecInfo.VideoCapabilities): EncoderEnvelope {
            // A failing or null query yields no points, so every size falls through to the later
            // sources.
            val points = runCatching { video.supportedPerformancePoints }.getOrNull().orEmpty()
            val fpsPoints = SAMPLE_SIZES.mapNotNull sizes@{ (w, h) ->
                if (!runCatching { video.isSizeSupported(w, h) }.getOrDefault(false)) return@sizes null
                // Highest sample rate any performance point covers at this size; it wins over
                // achievable and then declared rates, and sizes with none of the three are
                // dropped.
                val declared = SAMPLE_FPS.filter { fps ->
                    points.any { it.covers(android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint(w, h, fps)) }
                }.maxOrNull()
                if (declared != null) return@sizes FpsPoint(w, h, declared.toDouble(), "pp")
                runCatching { video.getAchievableFrameRatesFor(w, h)?.upper }.getOrNull()?.let {
                    return@sizes FpsPoint(w, h, it, "achievable")
                }
                runCatching { video.getSupportedFrameRatesFor(w, h).upper }.getOrNull()?.let {
                    return@sizes FpsPoint(w, h, it, "declared")
                }
                null
            }
            return EncoderEnvelope(
                minWidth = video.supportedWidths.lower,
                maxWidth = video.supportedWidths.upper,
                minHeight = video.supportedHeights.lower,
                maxHeight = video.supportedHeights.upper,
                widthAlignment = video.widthAlignment,
                heightAlignment = video.heightAlignment,
                fpsPoints = fpsPoints,
            )
        }
    }
}
