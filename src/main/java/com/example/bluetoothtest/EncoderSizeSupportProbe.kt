/*
 * A device policy effect whose description states a near-maximum size probe proposal.
 */
package com.example.bluetoothtest

data object EncoderSizeSupportProbe : DevicePolicyEffect {
    override fun describe() =
        "proposal: probe-configure a size isSizeSupported rejects near the reported maximum"
}
