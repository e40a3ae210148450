package com.example.bluetoothtest

/**
 * Limits from WifiAwareCharacteristics, copied out of the SDK type.
 */
data class AwareCapsSummary(
    val maxServiceSpecificInfoLength: Int,
    val instantCommunicationSupported: Boolean,
    val setChannelOnDataPathSupported: Boolean,
    val maxNdp: Int,
    // Default 255.
    val maxServiceNameLength: Int = 255,
)
