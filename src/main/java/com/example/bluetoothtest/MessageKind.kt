package com.example.bluetoothtest

/**
 * Kind of a version 1 (BSM1) message, with its one-byte wire value and the bundle priority class
 * it travels in (lower goes first; media classes match [Presentation.inlineClass]).
 */
enum class MessageKind(val wireValue: Int, val priorityClass: Int) {
    // These numbers go on the wire and into the archive; Messaging v2 keeps the shared ones.
    TEXT(1, 0),
    PHOTO(2, 2),
    VOICE(3, 1),
    VIDEO(4, 3),
    RECEIPT(6, 0),
    ;

    /** Lower-case name for logs. */
    val label: String get() = name.lowercase()

    companion object {
        /** The kind for a wire value; an unknown value throws IllegalArgumentException. */
        fun fromWire(value: Int): MessageKind = entries.firstOrNull { it.wireValue == value }
            ?: throw IllegalArgumentException("Unknown message kind $value")
    }
}
