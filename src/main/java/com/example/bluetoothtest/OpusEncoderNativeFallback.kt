package com.example.bluetoothtest

/** Device policy effect: use the bundled libopus encoder when MediaCodec has none. */
data object OpusEncoderNativeFallback : DevicePolicyEffect {
    /**
     * Descriptive text only, since this effect carries no parameters.
     */
    override fun describe() =
        "encode with the bundled libopus when no MediaCodec Opus encoder can be created"
}
