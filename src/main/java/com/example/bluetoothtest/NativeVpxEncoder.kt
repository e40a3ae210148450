/*
 * Wraps one libvpx handle behind NativeVideoEncoder. Creation throws if the native side returns 0.
 * Each later call goes through live(), which also throws once the handle has been zeroed by close.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer

class NativeVpxEncoder(
    width: Int,
    height: Int,
    fps: Int,
    bitrate: Int,
    cpuUsed: Int,
    threads: Int,
    variableBitrate: Boolean,
    dropFrames: Boolean,
    tuning: NativeVpxTuning = NativeVpxTuning.DEFAULT,
) : NativeVideoEncoder {
    /**
     * Zero marks both a failed create and a closed encoder; the check throws
     * IllegalStateException, so a constructed object always starts with a nonzero handle.
     */
    private var handle =
        NativeVpxBridge.nativeCreate(
            width,
            height,
            fps,
            bitrate,
            cpuUsed,
            threads,
            variableBitrate,
            dropFrames,
            tuning.errorResilient, tuning.aqMode,
            tuning.maxQuantizer, tuning.rateBufferMs,
        ).also { check(it != 0L) { "Could not create native libvpx encoder" } }

    /**
     * Calls made after close fail here with IllegalStateException instead of passing a zero handle
     * into native code.
     */
    private fun live(): Long =
        handle.takeIf { it != 0L }
            ?: error("Native libvpx encoder is closed")

    // No temporal layering on this path, so a non-negative layer is a bug.
    override fun encode(
        i420: ByteBuffer,
        presentationTimeUs: Long,
        forceKeyFrame: Boolean,
        layer: Int,
    ): Array<NativeAomPacket> {
        // A negative layer, meaning no temporal layer, is the only accepted value; any other value
        // throws IllegalArgumentException before native code runs.
        require(layer < 0) { "libvpx has no temporal layering on this path" }
        return NativeVpxBridge.nativeEncode(live(), i420, presentationTimeUs, forceKeyFrame)
    }

    override fun flush(): Array<NativeAomPacket> = NativeVpxBridge.nativeFlush(live())

    override fun updateBitrate(bitrate: Int) = NativeVpxBridge.nativeSetBitrate(live(), bitrate)

    /**
     * The value is clamped to the realtime range: 3 becomes 5, and 12 becomes 9.
     */
    override fun updateCpuUsed(cpuUsed: Int) =
        NativeVpxBridge.nativeSetCpuUsed(
            live(),
            cpuUsed.coerceIn(NativeVpxBridge.MIN_REALTIME_CPU_USED, NativeVpxBridge.MAX_REALTIME_CPU_USED),
        )

    override fun updateMaxInterBitratePct(percent: Int) =
        NativeVpxBridge.nativeSetMaxInterBitratePct(live(), percent)

    override fun setKeyFrameQuantizerReference(quantizer: Int) =
        NativeVpxBridge.nativeSetKeyFrameQuantizerReference(live(), quantizer)

    /**
     * Calling close more than once is harmless: the second call finds 0 and returns.
     */
    override fun close() {
        val nativeHandle = handle.takeIf { it != 0L } ?: return
        // The field is cleared before the native release, so later calls through live() fail
        // instead of reusing the freed handle.
        handle = 0L
        NativeVpxBridge.nativeClose(nativeHandle)
    }
}
