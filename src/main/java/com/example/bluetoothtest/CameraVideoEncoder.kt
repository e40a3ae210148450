package com.example.bluetoothtest

import android.media.MediaFormat
import kotlin.math.abs

private const val TEMPORAL_LAYERING_SCHEMA = "android.generic.2"
private const val MIN_INTER_FRAME_PERCENT = 150

private const val FRAME_AIRTIME_MS = 250L
private const val MAX_CODEC_PRESENTATION_EPOCH_DELTA_US = 5_000_000L

/**
 * Rounds half up at the given decimals; e.g. 3.14159 with 2 gives Math.round(314.159) / 100 =
 * 3.14.
 */
fun roundedForLog(value: Double, decimals: Int): Double {
    var scale = 1.0
    repeat(decimals) { scale *= 10.0 }
    return Math.round(value * scale) / scale
}

/**
 * Offset to add to codec presentation times so they line up with elapsed realtime:
 * zero when they already do, the monotonic-to-elapsed gap when they follow the
 * monotonic clock, otherwise the raw difference.
 */
fun codecPresentationTimeEpochOffsetUs(
    presentationTimeUs: Long,
    elapsedRealtimeUs: Long,
    monotonicTimeUs: Long,
): Long {
    val deltaUs = elapsedRealtimeUs - presentationTimeUs
    // A gap within 5 s counts as the same clock; e.g. pts 1_000_000 against elapsed 3_000_000
    // gives 0.
    if (abs(deltaUs) <= MAX_CODEC_PRESENTATION_EPOCH_DELTA_US) return 0L
    return if (abs(monotonicTimeUs - presentationTimeUs) <= MAX_CODEC_PRESENTATION_EPOCH_DELTA_US) {
        elapsedRealtimeUs - monotonicTimeUs
    } else {
        deltaUs
    }
}

internal fun MediaFormat.getStringOrNull(key: String): String? =
    if (containsKey(key)) runCatching { getString(key) }.getOrNull() else null

fun maxInterFramePercent(linkKbps: Int, bitrateBps: Int, fps: Int): Int {
    val safeBitrate = bitrateBps.coerceAtLeast(1).toLong()
    // E.g. 2000 kbps, 30 fps, 2_000_000 bps: 2000 * 100 * 250 * 30 / 2_000_000 = 750; never below
    // 150.
    val percent = (linkKbps.toLong() * 100L * FRAME_AIRTIME_MS * fps / safeBitrate).toInt()
    return percent.coerceAtLeast(MIN_INTER_FRAME_PERCENT)
}

/**
 * Key frames take 0x02 even on layer 1; other layer 1 frames take 0x80.
 */
fun nativePacketFlags(keyFrame: Boolean, temporalLayer: Int): Int = when {
    keyFrame -> 0x02
    temporalLayer == 1 -> 0x80
    else -> 0
}

fun nativeTemporalLayer(enabled: Boolean, frameIndexSinceKey: Long): Int {
    if (!enabled) return 0
    // Odd frames since the key frame go to layer 1, even ones to layer 0.
    return if (frameIndexSinceKey % 2L == 1L) 1 else 0
}
