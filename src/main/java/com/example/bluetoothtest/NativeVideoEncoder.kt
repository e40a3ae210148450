package com.example.bluetoothtest

import java.nio.ByteBuffer

/**
 * API of one native video encoder core.
 *
 * - [encode] does not have to emit a packet per frame; each packet carries
 *   its own presentation time.
 * - [flush] drains the frames still held by the encoder.
 * - The `update*` setters change parameters on the live encoder without
 *   restarting it.
 */
interface NativeVideoEncoder : AutoCloseable {
    /** Encodes one I420 frame. [layer] is the requested temporal layer index,
     *  or a negative value when no temporal layer applies. */
    fun encode(
        i420: ByteBuffer,
        presentationTimeUs: Long,
        forceKeyFrame: Boolean,
        layer: Int,
    ): Array<NativeAomPacket>

    fun setKeyFrameQuantizerReference(quantizer: Int)

    /** Ends the stream and returns the remaining packets. */
    fun flush(): Array<NativeAomPacket>

    fun updateBitrate(bitrate: Int)

    /**
     * Implementations may adjust the value; NativeVpxEncoder clamps it to 5..9.
     */
    fun updateCpuUsed(cpuUsed: Int)

    /** Highest allowed inter frame size, in percent. */
    fun updateMaxInterBitratePct(percent: Int)
}
