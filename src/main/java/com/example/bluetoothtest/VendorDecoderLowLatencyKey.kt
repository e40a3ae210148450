package com.example.bluetoothtest

/**
 * Policy effect: the vendor format [key] set to 1 asks the decoder for low latency where it does
 * not offer KEY_LOW_LATENCY.
 */
data class VendorDecoderLowLatencyKey(val key: String) : DevicePolicyEffect {
    override fun describe(): String = "configure low-latency decoding with the vendor key $key=1"
}
