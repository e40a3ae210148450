package com.example.bluetoothtest

/**
 * Policy effect: a decoder's keyframe recovery releases and re-creates the codec instead of
 * calling MediaCodec.flush().
 */
data object ReleaseCodecInsteadOfFlush : DevicePolicyEffect {
    override fun describe(): String = "decoder recovery releases and re-creates the codec instead of flush()"
}
