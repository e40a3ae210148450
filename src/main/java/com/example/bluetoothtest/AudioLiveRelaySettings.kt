package com.example.bluetoothtest

/** Live-audio relay policy settings. */
class AudioLiveRelaySettings(
    val ageBound: Boolean = true,
)
