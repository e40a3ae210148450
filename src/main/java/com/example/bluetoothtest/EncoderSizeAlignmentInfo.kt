/*
 * A device policy effect whose description states a coded-size alignment proposal.
 */
package com.example.bluetoothtest

data object EncoderSizeAlignmentInfo : DevicePolicyEffect {
    override fun describe() =
        "proposal: align coded sizes to the encoder's width/height alignment"
}
