/*
 * Holds the parameters of one encoder benchmark run: codec, output size, frame rate, bitrate and
 * mode, keyframe options, duration, and an input path with optional dimensions.
 */
package com.example.bluetoothtest

data class EncoderBenchRequest(
    val codec: String?,
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrateKbps: Int,
    val bitrateMode: BenchBitrateMode,
    val intraRefreshFrames: Int?,
    val keyFrameIntervalSeconds: Int?,
    val durationSeconds: Int,
    val libaomCpuUsed: Int?,
    val libaomThreads: Int?,
    val rawPath: String,
    val rawWidth: Int?,
    val rawHeight: Int?
)
