/*
 * Captures a session's width, height and frame rate, taken from video settings by of.
 */
package com.example.bluetoothtest

data class CodecSession(
    val width: Int,
    val height: Int,
    val fps: Int,
) {
    companion object {
        fun of(settings: VideoSettings): CodecSession =
            CodecSession(settings.resolution.width, settings.resolution.height, settings.fps)
    }
}
