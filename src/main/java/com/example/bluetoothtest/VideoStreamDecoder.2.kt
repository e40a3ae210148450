package com.example.bluetoothtest

import android.media.MediaFormat
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Minimum lead, in ms, by which a frame is queued to the decoder ahead of its render time.
 * The adaptive lead never drops below this value.
 */
const val DECODER_FEED_AHEAD_MS = 80L

private const val MIN_DECODE_LATENCY_SAMPLES = 8

/**
 * Added to the measured decode p99 in adaptiveDecoderFeedAheadMs.
 */
const val DECODER_FEED_AHEAD_MARGIN_MS = 20L

/**
 * Subtracted from the playout delay to cap the adaptive lead.
 */
const val DECODER_FEED_AHEAD_SAFETY_MS = 50L

/**
 * Codec 3 keeps only the last entry. Codecs 4 and 5 get a copy of every entry, in order and with
 * duplicates. Every other codec drops entries whose bytes equal an earlier one and keeps
 * first-seen order. Empty input always yields an empty list.
 */
internal fun decoderCodecSpecificData(
    codecId: Int,
    codecSpecificData: List<ByteArray>
): List<ByteArray> = when (codecId) {
    // AV1 keeps only the latest sequence header.
    3 -> codecSpecificData.takeLast(1)
    5,
    4 -> codecSpecificData.map(ByteArray::copyOf)
    else -> codecSpecificData.fold(mutableListOf()) { deduplicated, csd ->
        if (deduplicated.none { it.contentEquals(csd) }) {
            deduplicated += csd
        }
        deduplicated
    }
}

internal fun initialCodedSize(
    header: StreamProtocol.Header,
    firstPacket: StreamProtocol.Packet?,
    codecSpecificData: List<ByteArray>
): Pair<Int, Int> {
    // Only a video first packet with flag bit 2 set and bit 1 clear is parsed. Bit 1 marks codec
    // configuration, as in videoPacketPlayoutTiming.
    val firstKeyFrame = firstPacket
        ?.takeIf { !it.isAudio && it.flags and 2 != 0 }
        ?.takeIf { it.flags and 1 == 0 }
    // Fall back to the header size when the key frame doesn't yield one.
    return firstKeyFrame
        ?.let {
            CodedVideoSize.ofKeyFrame(
                header.codecId,
                it.payload,
                codecSpecificData
            )
        }
        ?: (header.width to header.height)
}

/**
 * Returns null for any codec id without a decoder mapping.
 */
internal fun videoDecoderMime(codecId: Int): String? = when (codecId) {
    5 -> MediaFormat.MIMETYPE_VIDEO_HEVC
    4 -> MediaFormat.MIMETYPE_VIDEO_AVC
    2 -> MediaFormat.MIMETYPE_VIDEO_VP9
    3 -> MediaFormat.MIMETYPE_VIDEO_AV1
    else -> null
}

/**
 * Parameter sets taken from the first packet when it is a video key frame, used only as
 * initialization fallback material.
 */
internal fun hcFirstKeyFrameCsd(
    codec: AnnexBCodec,
    header: StreamProtocol.Header,
    firstPacket: StreamProtocol.Packet?
): List<ByteArray>? = firstPacket
    ?.takeIf { !it.isAudio && it.flags and 2 != 0 }
    ?.let {
        // Null when there is no packet, it is audio, bit 2 is clear, or no key-frame sets are
        // found. Unlike initialCodedSize, bit 1 is not checked here.
        AccessUnitGate.keyFrameSets(
            codec,
            it.payload,
            header.width,
            header.height
        )?.csd()
    }

internal fun videoPacketPlayoutTiming(
    packet: StreamProtocol.Packet,
    playoutClock: MediaPlayoutClock,
    nowNs: Long,
    growthLimitMs: Long? = null
): MediaPlayoutTiming? =
    if (packet.flags and 1 != 0) {
        // Codec configuration is stream setup, not display content.
        null
    } else {
        playoutClock.timing(packet.presentationTimeUs, nowNs, growthLimitMs)
    }

internal fun videoPacketFeedTarget(
    packet: StreamProtocol.Packet,
    playoutClock: MediaPlayoutClock,
    nowNs: Long
): MediaPlayoutTiming? =
    if (packet.flags and 1 != 0) null
    else playoutClock.targetFor(packet.presentationTimeUs, nowNs)

/**
 * Example: p99 30 and delay 200 give min(50, 150) = 50, raised to 80. p99 100 gives 120. When the
 * delay is under 130 the cap falls below 80, and the floor of 80 wins over it. A null p99 counts
 * as 0.
 */
internal fun adaptiveDecoderFeedAheadMs(
    decodeP99Ms: Long?,
    playoutDelayMs: Long
): Long {
    val measuredLeadMs = (decodeP99Ms ?: 0L) + DECODER_FEED_AHEAD_MARGIN_MS
    val cappedAtTargetDelay = playoutDelayMs - DECODER_FEED_AHEAD_SAFETY_MS
    return max(DECODER_FEED_AHEAD_MS, min(measuredLeadMs, cappedAtTargetDelay))
}

/**
 * ms to sleep before enqueuing a frame whose render target is [targetTimeNs], keeping it tucked
 * [decodeAheadMs] before that instant; 0 when it's already inside that window and should be queued now.
 */
internal fun decoderFeedDelayMs(targetTimeNs: Long, nowNs: Long, decodeAheadMs: Long = DECODER_FEED_AHEAD_MS): Long {
    // Rounds up so the sleep never ends before the lead window. Example: target 100.5 ms away with
    // an 80 ms lead sleeps 21 ms.
    val aheadNs = targetTimeNs - nowNs - decodeAheadMs * 1_000_000L
    return if (aheadNs > 0L) (aheadNs + 999_999L) / 1_000_000L else 0L
}

/** Codec input buffers the planned frames in one feed-ahead window need, plus a small fixed reserve. */
internal fun plannedDecoderQueueDepth(fps: Int, playbackDelayMs: Long): Int =
    ceil(fps * (playbackDelayMs - DECODER_FEED_AHEAD_MS).coerceAtLeast(0L) / 1000.0).toInt() + 3

private const val MAX_TRACKED_DECODER_INPUTS = 64

/**
 * Crop bounds are inclusive, hence +1: left 0 and right 1919 give 1920. Full width and height are
 * used unless all four crop keys exist. Non-positive sizes give null.
 */
internal fun decodedOutputSize(format: MediaFormat): Pair<Int, Int>? = try {
    if (
        format.containsKey(MediaFormat.KEY_CROP_RIGHT) &&
        format.containsKey(MediaFormat.KEY_CROP_LEFT) &&
        format.containsKey(MediaFormat.KEY_CROP_BOTTOM) &&
        format.containsKey(MediaFormat.KEY_CROP_TOP)
    ) {
        validOutputSize(
            format.getInteger(MediaFormat.KEY_CROP_RIGHT) -
                format.getInteger(MediaFormat.KEY_CROP_LEFT) + 1,
            format.getInteger(MediaFormat.KEY_CROP_BOTTOM) -
                format.getInteger(MediaFormat.KEY_CROP_TOP) + 1
        )
    } else {
        validOutputSize(
            format.getInteger(MediaFormat.KEY_WIDTH),
            format.getInteger(MediaFormat.KEY_HEIGHT)
        )
    }
} catch (_: Throwable) {
    // Missing or invalid format fields mean the output geometry is unknown.
    null
}

internal fun validOutputSize(width: Int, height: Int): Pair<Int, Int>? =
    if (width > 0 && height > 0) width to height else null

private const val DECODER_HOLD_LOG_INTERVAL_NS = 10_000_000_000L

private const val DECODER_BEHAVIOUR_LOG_NS = 10_000_000_000L
