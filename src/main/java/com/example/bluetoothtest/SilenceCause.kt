package com.example.bluetoothtest

/** Why captured audio is silent. */
enum class SilenceCause {
    /** The client reports that the microphone is silenced. */
    SYSTEM_SILENCED,

    /** Silence without such a report from the client. */
    BLANK_CAPTURE,
}
