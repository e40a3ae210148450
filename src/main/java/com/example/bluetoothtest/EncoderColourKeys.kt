package com.example.bluetoothtest

/**
 * Proposal: tag the encoder format with BT.709 limited-range SDR colour keys.
 */
data object EncoderColourKeys : DevicePolicyEffect {
    override fun describe() = "proposal: BT.709 limited SDR colour keys on the encoder format"
}
