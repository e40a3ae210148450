package com.example.bluetoothtest

/**
 * First-run defaults of the behaviour switches.
 */
internal object SwitchDefaults {
    /** Exit/shutdown stops scanning/advertising/connections. */
    const val STOP_SCANS_ON_EXIT = true

    /** Keep the CPU awake (partial wake lock) while a session runs. */
    const val SESSION_WAKE_LOCK = false

    /** Automatic boot resume; off by default. */
    const val BOOT_RESUME = false

    /** Daily cap, in minutes, for unattended wake-lock runs. */
    const val SESSION_WAKE_LOCK_DAILY_CAP_MIN = 100
}
