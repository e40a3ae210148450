package com.example.bluetoothtest

/**
 * Default values for the switches in BackgroundSwitches.
 */
object BackgroundSwitchDefaults {
    /**
     * Matches the initial value of BackgroundSwitches.miuiAppOpsProbe, so the probe starts off.
     */
    const val MIUI_APPOPS_PROBE = false
}
