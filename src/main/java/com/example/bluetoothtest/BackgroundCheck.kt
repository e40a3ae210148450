package com.example.bluetoothtest

/**
 * Reports the current background-reliability state for [kind].
 */
data class BackgroundCheck(val kind: BackgroundCheckKind) : DevicePolicyEffect {
    /**
     * Example: POWER_SAVE_MODE describes as "report background state power_save_mode".
     */
    override fun describe() = "report background state ${kind.name.lowercase()}"
}
