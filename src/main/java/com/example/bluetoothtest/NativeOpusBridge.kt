/*
 * Loads the native library once, when the object is first initialized, and exposes JNI entry
 * points for an Opus encoder and decoder that are addressed by Long handles. A load failure is
 * stored in loadError instead of being thrown, so callers check available before calling any
 * external function. Each handle from a create call goes back to the matching destroy call.
 */
package com.example.bluetoothtest

object NativeOpusBridge {
    /**
     * runCatching catches any Throwable, including UnsatisfiedLinkError, so initializing this
     * object never fails because the library is missing.
     */
    val loadError: Throwable? = runCatching { load() }.exceptionOrNull()

    val available: Boolean
        get() = loadError == null

    private fun load() {
        try {
            System.loadLibrary("bluetooth_video_native")
        } catch (error: UnsatisfiedLinkError) {
            // Falls back to an absolute library path taken from the environment; if the variable
            // is unset, the original link error is rethrown.
            System.getenv(HOST_LIBRARY_ENV)?.let { System.load(it) } ?: throw error
        }
        // Calling a native function proves the loaded library really exports the JNI symbols; a
        // library that loads but lacks them fails here and is recorded in loadError.
        nativeOpusVersion()
    }

    external fun nativeOpusVersion(): String
    external fun nativeEncoderCreate(
        sampleRate: Int,
        channels: Int,
        bitRate: Int,
        complexity: Int,
        fecLossPercent: Int,
        dtx: Boolean,
        constrainedVbr: Boolean,
    ): Long
    external fun nativeEncoderCreateEx(
        sampleRate: Int,
        channels: Int,
        bitRate: Int,
        complexity: Int,
        fecLossPercent: Int,
        dtx: Boolean,
        constrainedVbr: Boolean,
        application: Int,
        speechSignal: Boolean,
    ): Long
    external fun nativeEncoderDestroy(handle: Long)
    external fun nativeEncoderLookahead(handle: Long): Int
    external fun nativeEncode(handle: Long, pcm: ByteArray, frameSamples: Int, output: ByteArray): Int
    external fun nativeEncoderSetLossPercent(handle: Long, percent: Int): Int
    external fun nativePacketSamples(packet: ByteArray, packetLength: Int, sampleRate: Int): Int
    external fun nativePacketHasFec(packet: ByteArray, packetLength: Int): Int
    external fun nativeDecoderCreate(sampleRate: Int, channels: Int): Long
    external fun nativeDecoderDestroy(handle: Long)
    external fun nativeDecode(
        handle: Long,
        packet: ByteArray?,
        packetLength: Int,
        frameSamples: Int,
        fec: Boolean,
        output: ByteArray,
    ): Int

    /**
     * Being const, this is inlined, so load() can use it even though loadError is initialized
     * first.
     */
    const val HOST_LIBRARY_ENV = "BTV_NATIVE_OPUS_HOST_LIB"
}
