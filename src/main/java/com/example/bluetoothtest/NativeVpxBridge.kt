/*
 * Exposes the libvpx encoder as JNI entry points plus a frame-size heuristic for the realtime
 * speed setting. A session starts with nativeCreate, whose returned handle every other call takes
 * until nativeClose ends it. Availability simply follows NativeAomBridge.available.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer

object NativeVpxBridge {
    const val MIN_REALTIME_CPU_USED = 5
    const val MAX_REALTIME_CPU_USED = 9

    val available: Boolean
        get() = NativeAomBridge.available

    /**
     * Yields null both when the library is unavailable and when the native call throws.
     */
    fun versionOrNull(): String? =
        if (available) runCatching { nativeVersion() }.getOrNull() else null

    external fun nativeVersion(): String

    external fun nativeCreate(
        width: Int,
        height: Int,
        fps: Int,
        bitrate: Int,
        cpuUsed: Int,
        threads: Int,
        variableBitrate: Boolean,
        dropFrames: Boolean,
        errorResilient: Boolean,
        aqMode: Int,
        maxQuantizer: Int,
        rateBufferMs: Int,
    ): Long

    external fun nativeEncode(
        handle: Long,
        i420: ByteBuffer,
        presentationTimeUs: Long,
        forceKeyFrame: Boolean,
    ): Array<NativeAomPacket>

    external fun nativeFlush(handle: Long): Array<NativeAomPacket>

    external fun nativeSetBitrate(handle: Long, bitrate: Int)

    external fun nativeSetCpuUsed(handle: Long, cpuUsed: Int)

    external fun nativeSetMaxInterBitratePct(handle: Long, percent: Int)

    external fun nativeSetKeyFrameQuantizerReference(handle: Long, quantizer: Int)

    external fun nativeClose(handle: Long)
}

/**
 * Throughput-first cpu_used for the realtime path: smaller frames at low
 * frame rates get a slower, higher-quality setting; everything above
 * 720x480 gets the fastest one.
 */
fun nativeVpxCpuUsed(width: Int, height: Int, fps: Int): Int {
    // The product is computed in Long so large dimensions cannot overflow Int.
    val pixels = width.toLong() * height

    // Only one threshold, 480x480 = 230400, splits on frame rate at 24. For example, 640x360 at 30
    // fps is exactly 230400 pixels, so it gets 8. 640x480 at 15 fps is 307200, which is at most
    // 720x480 = 345600, and 15 is at most 20, so it also gets 8. 1280x720 gets 9. Every result
    // lies within the bridge's 5..9 realtime range.
    return when {
        pixels <= 480L * 480L && fps <= 24 -> 7
        pixels <= 480L * 480L -> 8
        pixels <= 720L * 480L && fps <= 20 -> 8
        else -> 9
    }
}
