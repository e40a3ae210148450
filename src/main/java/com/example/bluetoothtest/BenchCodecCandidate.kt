/*
 * Encoder name and MIME type to benchmark, plus native-library and bench-only flags.
 */
package com.example.bluetoothtest

data class BenchCodecCandidate(
    val encoderName: String,
    val mime: String,
    val nativeLibaom: Boolean,
    val benchOnly: Boolean = false,
    val nativeLibvpx: Boolean = false,
)
