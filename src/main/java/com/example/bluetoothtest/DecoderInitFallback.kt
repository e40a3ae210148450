package com.example.bluetoothtest

/** decoder init falls back to the next decoder for the format */
data object DecoderInitFallback : DevicePolicyEffect {
    /**
     * Stateless singleton, so the description is always the same text.
     */
    override fun describe() = "decoder init falls back to the next decoder for the format"
}
