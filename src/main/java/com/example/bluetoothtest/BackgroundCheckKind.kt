package com.example.bluetoothtest

/**
 * BackgroundCheck prints the lowercased name, so renaming a constant changes that text.
 */
enum class BackgroundCheckKind {
    /** Battery optimization for the app. */
    BATTERY_OPTIMIZATION,
    /** Restricted-background state. */
    BACKGROUND_RESTRICTED,
    /** App standby bucket. */
    STANDBY_BUCKET,
    /** Unused-app restrictions. */
    UNUSED_APP_RESTRICTIONS,
    /** System power-save mode. */
    POWER_SAVE_MODE,
    /** Sony STAMINA mode. */
    SONY_STAMINA,
}
