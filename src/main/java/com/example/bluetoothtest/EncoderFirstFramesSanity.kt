/*
 * Declares a device policy effect that only reports an informational check of the first YUV
 * frames.
 */
package com.example.bluetoothtest

internal data object EncoderFirstFramesSanity : DevicePolicyEffect {
    override fun describe(): String = "information: check the first YUV frames for black or purple averages"
}
