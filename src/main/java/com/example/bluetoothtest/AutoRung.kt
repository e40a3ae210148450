/*
 * Describes one ladder step: frame size, rate and minimum bitrate.
 */
package com.example.bluetoothtest

data class AutoRung(
    val width: Int,
    val height: Int,
    val fps: Int,
    val minVideoKbps: Int,
) {
    val label: String get() = "${height}p@$fps"
    val resolution: VideoResolution
        get() = VideoResolution(width, height, "${height}p")
    /**
     * Widens to Long before multiplying; 1280x720 gives 921600.
     */
    val pixels: Long get() = width.toLong() * height
}
