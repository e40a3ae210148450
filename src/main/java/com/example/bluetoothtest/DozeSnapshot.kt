package com.example.bluetoothtest

/**
 * Raw Doze / power-save signals.
 * Null fields mean the platform does not expose that signal.
 */
data class DozeSnapshot(
    /** Deep idle. */
    val deviceIdle: Boolean,
    /** Light idle. */
    val lightIdle: Boolean?,
    /** Low power standby. */
    val lowPowerStandby: Boolean?,
    val powerSave: Boolean,
    /** Whether this app is exempt from low power standby. */
    val lowPowerStandbyExempt: Boolean? = null,
)
