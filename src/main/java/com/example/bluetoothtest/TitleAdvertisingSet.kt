package com.example.bluetoothtest

/**
 * The stream's second advertising set, the title set ([TitleAdvertiser]), as a device
 * policy effect. [TitleAdvertisingDecision] still gates its start on the device.
 */
data object TitleAdvertisingSet : DevicePolicyEffect {
    /**
     * Only describes the effect; starting and gating happen elsewhere.
     */
    override fun describe() =
        "advertise the stream title in a second legacy advertising set (title pages)"
}
