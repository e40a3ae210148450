package com.example.bluetoothtest

// Which camera job a session is for; the label is its user-facing name.
enum class SessionRole(val label: String) {
    /**
     * Labels are user-facing text, so changing one changes what users see.
     */
    SEND("Send camera"),
    RECEIVE("Receive video"),
    RELAY("Relay video"),
}
