package com.example.bluetoothtest

/** Device policy effect: a matching Opus decoder component is tried first. */
data object PreferredOpusDecoder : DevicePolicyEffect {
    /**
     * A fixed label; this object holds no state to describe.
     */
    override fun describe(): String = "Opus decoder: matching component tried first"
}
