package com.example.bluetoothtest

/**
 * Policy effect: verify a fresh LE CoC socket with a 1 KB echo before use, falling back to GATT
 * on failure.
 */
data object CocEchoVerification : DevicePolicyEffect {
    /**
     * Only display text; the echo check is not run here.
     */
    override fun describe(): String = "1 KB echo over the CoC socket before use (falls back to GATT on failure)"
}
