/*
 * Owns a native Opus encoder handle built from bitrate, complexity and NativeOpusSettings, and
 * encodes PCM frames into packets. When application is given, the extended create call is used and
 * the speech hint is set only for VOIP. encode reuses one 4,000-byte buffer and returns a trimmed
 * copy, and close releases the handle once.
 */
package com.example.bluetoothtest

import java.io.Closeable

class NativeOpusEncoder(
    sampleRate: Int,
    private val channels: Int,
    bitRate: Int,
    complexity: Int,
    val settings: NativeOpusSettings,
    application: Int? = null,
) : Closeable {
    /**
     * Both create paths always pass true for constrained VBR.
     */
    private var handle = if (application == null) {
        NativeOpusBridge.nativeEncoderCreate(
            sampleRate,
            channels,
            bitRate,
            complexity,
            settings.fecLossPercent,
            settings.dtx,
            true,
        )
    } else {
        NativeOpusBridge.nativeEncoderCreateEx(
            sampleRate,
            channels,
            bitRate,
            complexity,
            settings.fecLossPercent,
            settings.dtx,
            true,
            application,
            application == APPLICATION_VOIP,
        )
    }
    /**
     * Read once, right after the handle is created, so it reflects the encoder as configured here.
     */
    val lookaheadSamples = NativeOpusBridge.nativeEncoderLookahead(handle)
    private val output = ByteArray(MAX_PACKET_BYTES)

    @Synchronized
    fun encode(pcm: ByteArray, frameSamples: Int): ByteArray {
        check(handle != 0L) { "Native Opus encoder is closed" }
        val encoded = NativeOpusBridge.nativeEncode(handle, pcm, frameSamples, output)
        // encoded is the packet length in bytes, so the copy leaves out the rest of the shared
        // buffer.
        return output.copyOf(encoded)
    }

    @Synchronized
    override fun close() {
        // A second close is a no-op because the handle was zeroed by the first.
        if (handle == 0L) return
        NativeOpusBridge.nativeEncoderDestroy(handle)
        handle = 0L
    }

    companion object {
        const val MAX_PACKET_BYTES = 4000
        const val APPLICATION_VOIP = 2048
        const val APPLICATION_AUDIO = 2049
    }
}
