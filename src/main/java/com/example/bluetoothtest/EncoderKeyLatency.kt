/*
 * A device policy effect whose description states a Codec2 KEY_LATENCY proposal.
 */
package com.example.bluetoothtest

data object EncoderKeyLatency : DevicePolicyEffect {
    override fun describe() = "proposal: KEY_LATENCY=1 on Codec2 encoders"
}
