package com.example.bluetoothtest

/**
 * A recoverable call-decoder error: re-create the call video decoder, at most [maxAttempts] times.
 */
data class RecoverableDecoderReinit(val maxAttempts: Int) : DevicePolicyEffect {
    /**
     * Only a readable summary carrying the attempt limit; it acts on nothing.
     */
    override fun describe(): String =
        "re-create the call video decoder after a recoverable CodecException (<= $maxAttempts)"
}
