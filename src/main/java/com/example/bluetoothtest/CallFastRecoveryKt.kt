@file:JvmName("CallFastRecoveryKt")

package com.example.bluetoothtest

import kotlin.math.roundToInt

/**
 * Crossfades the first [fadeFrames] frames of [next] in from the same frames of [dropped], so that
 * dropping a chunk does not leave an audible click. The rest of [next] is returned unchanged.
 */
internal fun crossfadeOverDroppedChunk(
    dropped: ShortArray,
    next: ShortArray,
    channels: Int,
    fadeFrames: Int,
): ShortArray {
    require(channels > 0) { "channels must be positive" }
    // The fade is capped at the whole frames in the shorter buffer. With zero frames, a plain copy
    // of [next] comes back.
    val frames = fadeFrames.coerceAtMost(minOf(dropped.size, next.size) / channels)
    // Works on a copy, so the caller's [next] is left unchanged.
    val out = next.copyOf()
    for (frame in 0 until frames) {
        // Weights sit at frame centres, so neither side ever gets 0 or 1. With 4 frames, next gets
        // 0.125, 0.375, 0.625 and 0.875.
        val nextWeight = (frame + 0.5) / frames
        val droppedWeight = 1.0 - nextWeight
        for (channel in 0 until channels) {
            val index = frame * channels + channel
            val mixed = droppedWeight * dropped[index] + nextWeight * next[index]
            // Clamped to the 16-bit sample range before narrowing.
            out[index] = mixed.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }
    return out
}
