package com.example.bluetoothtest

/**
 * Device-wide Wi-Fi feature choices.
 */
interface WifiPolicyView {
    fun awareOff(): Boolean
    fun directOff(): Boolean
    /**
     * Nullable, so an absent limit is kept apart from a cap of 0.
     */
    fun maxNdp(): Int?
}
