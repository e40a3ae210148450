package com.example.bluetoothtest

/** Top-level screens of the app. */
private enum class AppScreen {
    /**
     * The enum is private, so only code in this file can use these values.
     */
    HOME,
    CAMERA,
    RECEIVER_BROWSER,
    PLAYBACK,
    CALL_BROWSER,
    CALL,
    SETTINGS,
}
