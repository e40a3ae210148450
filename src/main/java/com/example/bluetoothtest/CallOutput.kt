package com.example.bluetoothtest

/** Where call audio is routed. */
enum class CallOutput(val label: String) {
    /**
     * label is the short generic name; options shown in the sheet carry their own text.
     */
    SPEAKER("Speaker"),
    EARPIECE("Earpiece"),
    WIRED_HEADSET("Headset"),
    BLUETOOTH("Bluetooth"),
}
