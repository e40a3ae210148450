package com.example.bluetoothtest

/** Resolved local decoder for one protocol codec id. */
data class VideoDecoderSupport(
    val codecName: String,
    val protocolId: Int,
    val decoderName: String,
    val hardwareAccelerated: Boolean,
)
