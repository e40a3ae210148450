/*
 * Describes the encoder fallback policy as a device policy effect.
 */
package com.example.bluetoothtest

data object EncoderInitFallback : DevicePolicyEffect {
    override fun describe() =
        "encoder init falls back: drop optional keys, retry resource errors, next encoder"
}
