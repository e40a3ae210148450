package com.example.bluetoothtest

/** Kind of a version 1 (BSM1) message, with its one-byte wire value. */
enum class MessageKind(val wireValue: Int) {
    // These numbers go on the wire and into the archive; Messaging v2 keeps the shared ones.
    TEXT(1),
    PHOTO(2),
    VOICE(3),
    VIDEO(4),
    RECEIPT(6),
    ;

    companion object {
        /** The kind for a wire value; an unknown value throws IllegalArgumentException. */
        fun fromWire(value: Int): MessageKind = entries.firstOrNull { it.wireValue == value }
            ?: throw IllegalArgumentException("Unknown message kind $value")
    }
}
