/*
 * Wraps a native Opus decoder handle and turns packets into interleaved PCM bytes, two per sample
 * per channel. It can also conceal a lost frame or rebuild it from the next packet's FEC data.
 * Every decode goes through run into one shared output buffer that is copied before return. The
 * synchronized methods keep calls from overlapping that buffer or racing with close.
 */
package com.example.bluetoothtest

import java.io.Closeable

class NativeOpusDecoder(
    private val sampleRate: Int,
    private val channels: Int,
) : Closeable {
    private var handle = NativeOpusBridge.nativeDecoderCreate(sampleRate, channels)
    /**
     * Sized for the largest frame of 5,760 samples per channel at two bytes each, so stereo needs
     * 23,040 bytes.
     */
    private val output = ByteArray(channels * MAX_FRAME_SAMPLES * 2)

    @Synchronized
    fun decode(packet: ByteArray): ByteArray = run(packet, MAX_FRAME_SAMPLES, false)

    /**
     * A null packet with length 0 asks the decoder to conceal the missing frame.
     */
    @Synchronized
    fun conceal(samples: Int): ByteArray = run(null, samples, false)

    @Synchronized
    fun recoverFromFec(nextPacket: ByteArray, samples: Int): ByteArray =
        run(nextPacket, samples, true)

    /**
     * Unlike the decode methods, this does not use the handle, so it still works after close.
     */
    fun packetSamples(packet: ByteArray): Int =
        NativeOpusBridge.nativePacketSamples(packet, packet.size, sampleRate)

    fun packetHasFec(packet: ByteArray): Boolean =
        NativeOpusBridge.nativePacketHasFec(packet, packet.size) == 1

    private fun run(packet: ByteArray?, frameSamples: Int, decodeFec: Boolean): ByteArray {
        check(handle != 0L) { "Native Opus decoder is closed" }
        val decoded = NativeOpusBridge.nativeDecode(
            handle,
            packet,
            packet?.size ?: 0,
            frameSamples,
            decodeFec,
            output,
        )
        // decoded counts samples per channel, so a stereo 960-sample frame copies 3,840 bytes.
        return output.copyOf(channels * decoded * 2)
    }

    @Synchronized
    override fun close() {
        if (handle == 0L) return
        NativeOpusBridge.nativeDecoderDestroy(handle)
        handle = 0L
    }

    companion object {
        const val MAX_FRAME_SAMPLES = 5760
    }
}
