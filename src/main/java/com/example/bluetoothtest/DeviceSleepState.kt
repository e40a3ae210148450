package com.example.bluetoothtest

/** Sleep state of the device, each with its text [label]. */
enum class DeviceSleepState(val label: String) {
    /**
     * Declared from deepest sleep to fully awake, so ordinal follows that order.
     */
    DEEP_IDLE("deep_idle"),
    LOW_POWER_STANDBY("low_power_standby"),
    LIGHT_IDLE("light_idle"),
    AWAKE("awake"),
}
