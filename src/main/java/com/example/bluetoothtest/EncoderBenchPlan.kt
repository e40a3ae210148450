package com.example.bluetoothtest

/**
 * A planned bench configuration: [refusals], the [requested] and [effective]
 * key/value lists, an optional bitrate mode override and the rate control.
 */
data class EncoderBenchPlan(
    val refusals: List<String>,
    val requested: List<Pair<String, String>>,
    val effective: List<Pair<String, String>>,
    val bitrateModeOverride: Int?,
    val rateControl: EncoderRateControl
)
