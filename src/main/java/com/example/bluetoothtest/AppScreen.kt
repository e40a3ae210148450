package com.example.bluetoothtest

/** Top-level screens of the app, stacked in MainActivity's screen frame. */
internal enum class AppScreen {
    HOME,
    CAMERA,
    RECEIVER_BROWSER,
    PLAYBACK,
    CALL_BROWSER,
    CALL,
    SETTINGS,
}
