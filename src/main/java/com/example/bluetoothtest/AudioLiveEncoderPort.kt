package com.example.bluetoothtest

import java.io.Closeable
import java.io.IOException

/** One running audio live capture and Opus encoder, as AudioLiveSource drives it. */
interface AudioLiveEncoderPort : Closeable {
    /** The encoder in use (a MediaCodec name or the libopus version); empty before [start]. */
    val encoderName: String

    /** Opens the capture and the encoder; frames then reach the callbacks given at creation. */
    @Throws(IOException::class)
    fun start()
}
