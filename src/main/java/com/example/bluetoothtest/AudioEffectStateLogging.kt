package com.example.bluetoothtest

/**
 * Records each capture effect's default state before enabling it; never switches an effect off.
 */
data object AudioEffectStateLogging : DevicePolicyEffect {
    /**
     * Carries no state. The describe text states the whole rule.
     */
    override fun describe(): String =
        "log each capture effect's default state before enabling; never switch an effect off"
}
