/*
 * Parsed shortfall key; key rebuilds the string parse reads, and pixelRate multiplies in Long.
 */
package com.example.bluetoothtest

/** 一条软件编码器做不动标记的可读视图：key 的解包 + 像素率 */
data class SoftwareShortfallMark(
    val encoderName: String,
    val width: Int,
    val height: Int,
    val fps: Int,
) {
    val key: String get() = "$encoderName|${width}x$height@$fps"
    val pixelRate: Long get() = width.toLong() * height * fps
}
