package com.example.bluetoothtest

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Order matters: no media phase hides the veil, a disabled remote camera wins over waiting, and a
 * null age counts as still connecting. An age exactly equal to frozenAfterMs is not yet frozen.
 */
internal fun callRemoteVideoState(
    mediaPhase: Boolean,
    remoteCameraEnabled: Boolean,
    awaitingFrame: Boolean,
    lastFrameAgeMs: Long?,
    frozenAfterMs: Long = CALL_REMOTE_VIDEO_FROZEN_AFTER_MS,
): CallRemoteVideoState =
    when {
        !mediaPhase -> CallRemoteVideoState.NONE
        !remoteCameraEnabled -> CallRemoteVideoState.PAUSED
        awaitingFrame || lastFrameAgeMs == null -> CallRemoteVideoState.CONNECTING
        lastFrameAgeMs > frozenAfterMs -> CallRemoteVideoState.FROZEN
        // Frames arriving, last one inside the freeze window: no veil.
        else -> CallRemoteVideoState.NONE
    }

/**
 * Name shown for the peer of a private call: the peer's advertised name,
 * trimmed, stripped of control characters and cut to [PEER_NAME_MAX_CHARS].
 * Falls back to a short lowercase node-id prefix when no name was advertised,
 * the name is empty, or it is the generic `"Nearby device"` label.
 */
fun privateCallPeerDisplayName(advertisedName: String?, nodePrefixHex: String): String {
    val cleaned =
        advertisedName
            ?.trim()
            ?.filterNot(Char::isISOControl)
            ?.takeIf { it.isNotEmpty() && !it.equals(GENERIC_PEER_NAME, ignoreCase = true) }
    if (cleaned != null) return cleaned.take(PEER_NAME_MAX_CHARS)
    return "Nearby phone · ${nodePrefixHex.lowercase().take(PEER_SHORT_ID_CHARS)}"
}

fun privateCallPeerSubtitle(
    advertisedName: String?,
    nodePrefixHex: String,
    transportLabel: String,
): String {
    // True when the title is not the node-id fallback, so the subtitle then adds the prefix. A
    // name that equals the fallback text counts as the fallback.
    val usesNode = privateCallPeerDisplayName(advertisedName, nodePrefixHex) !=
        privateCallPeerDisplayName(null, nodePrefixHex)
    return if (usesNode) "$transportLabel · ${nodePrefixHex.lowercase().take(PEER_SHORT_ID_CHARS)}" else transportLabel
}

/**
 * Eight or more hex digits are taken as a raw node id, e.g. "ABCDEF0123" becomes "Nearby phone ·
 * abcdef01".
 */
fun privateCallIncomingPeerLabel(peerLabel: String): String =
    if (peerLabel.matches(Regex("[0-9a-fA-F]{8,}"))) privateCallPeerDisplayName(null, peerLabel) else peerLabel

/**
 * Sampling step (at least 1) so the subsampled frame's long side is at most
 * [targetLongSide] pixels.
 */
fun rawSelfViewStep(
    width: Int,
    height: Int,
    targetLongSide: Int = 320,
): Int = max(1, ceil(max(width, height).toDouble() / targetLongSide).toInt())

/**
 * Maps the time elapsed since [startedNs] to a fixture frame index at [fps],
 * looping over [frameCount] frames.
 */
fun rawFixtureFrameIndex(
    nowNs: Long,
    startedNs: Long,
    fps: Int,
    frameCount: Long,
): Long {
    // A zero or negative frame count or fps returns 0, which also avoids a modulo by zero.
    if (frameCount <= 0 || fps <= 0) return 0
    // A clock reading before the start clamps to frame 0.
    val elapsedNs = max(0L, nowNs - startedNs)
    // Rounds to the nearest frame, e.g. 1.5 s at 30 fps gives frame 45.
    val sourceFrame = (elapsedNs * fps / 1_000_000_000.0).roundToLong()
    return sourceFrame % frameCount
}

/**
 * Subsamples a tightly-packed I420 frame into ARGB ([out], at least
 * outWidth*outHeight where outWidth=width/step, outHeight=height/step)
 * by taking every [step]th pixel along each axis and integer-converting
 * YUV→RGB (BT.601 limited range).
 *
 * frame layout: width*height Y bytes, then (width/2)*(height/2) U bytes,
 * then the same again for V.
 */
fun i420ToArgbSubsampled(
    frame: ByteArray,
    width: Int,
    height: Int,
    step: Int,
    out: IntArray,
) {
    val outWidth = width / step
    val outHeight = height / step
    // Integer division drops trailing rows and columns when the size is not a multiple of step.
    require(out.size >= outWidth * outHeight) { "Output too small" }

    val chromaWidth = width / 2
    val yPlaneSize = width * height
    val chromaPlaneSize = chromaWidth * (height / 2)
    val uOffset = yPlaneSize
    val vOffset = yPlaneSize + chromaPlaneSize

    var outIndex = 0
    for (outY in 0 until outHeight) {
        val sourceY = outY * step
        val yRow = sourceY * width
        // Chroma is half resolution on both axes, so the row and column indices are halved.
        val chromaRow = (sourceY / 2) * chromaWidth
        for (outX in 0 until outWidth) {
            val sourceX = outX * step
            // Kotlin bytes are signed, so masking with 0xFF restores the 0..255 sample.
            val luma = (frame[yRow + sourceX].toInt() and 0xFF) - 16
            val blue = (frame[uOffset + chromaRow + sourceX / 2].toInt() and 0xFF) - 128
            val red = (frame[vOffset + chromaRow + sourceX / 2].toInt() and 0xFF) - 128

            // The coefficients are fixed-point scaled by 256. Adding 128 rounds before the shr 8.
            val y298 = 298 * luma
            val red255 = (y298 + 409 * red + 128) shr 8
            val green255 = (y298 - 100 * blue - 208 * red + 128) shr 8
            val blue255 = (y298 + 516 * blue + 128) shr 8

            // Extreme YUV inputs overshoot 0..255, so each channel is clamped.
            val r = red255.coerceIn(0, 255)
            val g = green255.coerceIn(0, 255)
            val b = blue255.coerceIn(0, 255)
            // The alpha byte is always 0xFF, so every pixel is opaque.
            out[outIndex++] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
    }
}

const val CALL_REMOTE_VIDEO_FROZEN_AFTER_MS = 1_000L

private const val PEER_NAME_MAX_CHARS = 32
private const val PEER_SHORT_ID_CHARS = 8

/**
 * Generic label used when a peer has no user-visible device name. It is not
 * a person name, so it must not replace the node-id prefix on a call surface.
 */
private const val GENERIC_PEER_NAME = "Nearby device"
