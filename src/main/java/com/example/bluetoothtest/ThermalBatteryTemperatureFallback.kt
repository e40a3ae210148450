package com.example.bluetoothtest

/**
 * Device policy effect: battery temperature drives the thermal ladder when the
 * platform reports nothing.
 */
data object ThermalBatteryTemperatureFallback : DevicePolicyEffect {
    /**
     * Descriptive text only; it holds no thresholds or switch state.
     */
    override fun describe(): String =
        "when the thermal HAL reports nothing, drive the ladder from battery temperature"
}
