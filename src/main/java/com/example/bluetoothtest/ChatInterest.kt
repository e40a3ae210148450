package com.example.bluetoothtest

/** How the user's interest in a contact's chat stands right now. */
enum class ChatInterest {
    /**
     * Declaration order fixes each value's ordinal and comparison order.
     */
    OPEN,
    LINGER,
    FOREGROUND,
    NONE,
}
