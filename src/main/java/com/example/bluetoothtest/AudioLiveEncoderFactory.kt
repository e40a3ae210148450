package com.example.bluetoothtest

import java.io.File

/** Makes the capture-and-encode port that one AudioLiveSource capture runs on. */
fun interface AudioLiveEncoderFactory {
    /** A port for [preset] that reports its configuration, frames, level and errors. */
    fun create(
        preset: Int,
        preferNative: Boolean,
        onConfig: (ByteArray) -> Unit,
        onFrame: (ByteArray) -> Unit,
        onLevel: (Float) -> Unit,
        onError: (String) -> Unit,
        debugReferenceFile: File?,
    ): AudioLiveEncoderPort

    companion object {
        /** The microphone through [AudioLiveEncoder]. */
        val DEFAULT = AudioLiveEncoderFactory { preset, preferNative, onConfig, onFrame, onLevel, onError, file ->
            AudioLiveEncoder(preset, preferNative, onConfig, onFrame, onLevel, onError, file)
        }
    }
}
