/*
 * Holds the settings for one encoder benchmark run over an input file: codec, frame size, rate,
 * bitrate, rate mode and key-frame spacing, with tuning defaults.
 */
package com.example.bluetoothtest

import java.io.File

/**
 * Only nativeThreads may be left null, which is its default.
 */
internal data class EncoderFileBenchmarkSpec(
    val caseName: String,
    val codec: String,
    val codecName: String?,
    val inputFile: File,
    val outputDirectory: File,
    val width: Int,
    val height: Int,
    val fps: Int,
    val frames: Int,
    val bitrateKbps: Int,
    val complexity: Int,
    val rateMode: String,
    val keyFrameIntervalSeconds: Int,
    val nativeTuning: NativeAomTuning = NativeAomTuning.DEFAULT,
    val nativeThreads: Int? = null,
    val vpxTuning: NativeVpxTuning = NativeVpxTuning.DEFAULT,
)
