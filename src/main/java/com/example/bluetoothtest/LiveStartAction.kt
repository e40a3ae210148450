package com.example.bluetoothtest

/** What to do about Go Live being pressed, given [LiveStartGate.block]. */
enum class LiveStartAction {
    /** Nothing to do. */
    NONE,

    /** Request the missing permissions. */
    ASK,

    /** Asking again would not show a dialog, so open the app's settings page instead. */
    OPEN_SETTINGS,

    /** Bluetooth is off: switch it on. */
    TURN_ON_BLUETOOTH,
}
