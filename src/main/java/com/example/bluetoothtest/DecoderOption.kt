/*
 * Describes one decoder candidate by name, with alias, software-only, hardware and low-latency
 * flags.
 */
package com.example.bluetoothtest

internal data class DecoderOption(
    val name: String,
    val alias: Boolean,
    val softwareOnly: Boolean,
    val hardware: Boolean,
    val lowLatency: Boolean = false
)
