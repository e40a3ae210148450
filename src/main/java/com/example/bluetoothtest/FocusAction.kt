package com.example.bluetoothtest

/** How playback reacts to a change of call focus. */
enum class FocusAction {
    /**
     * Adding a value forces every exhaustive `when` over this enum to handle it.
     */
    HOLD,

    RESUME,

    NONE
}
