package com.example.bluetoothtest

/**
 * CodecChoice — which video codec a session sends, and why.
 */
class CodecChoice(
    val sent: VideoCodec?,
    /** Codec order, most preferred first. */
    val ordered: List<VideoCodec>,
    val reason: String,
    val requested: VideoCodec,
    val notes: List<String> = emptyList(),
    val powerApplied: Boolean = false,
    val shortfallApplied: Boolean = false,
)
