package com.example.bluetoothtest

/**
 * Prefer [decoderName] for [codecId] on the call receive path.
 */
data class CallPreferredDecoder(
    val codecId: Int,
    val decoderName: String,
) : DevicePolicyEffect {
    /**
     * Shows the codec by its VideoCodecMap label rather than the raw id.
     */
    override fun describe(): String =
        "call ${VideoCodecMap.label(codecId)} decoder $decoderName"
}
