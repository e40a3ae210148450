/*
 * Maps each message kind to its integer wire code, and fromWire turns a received code back into a
 * kind.
 */
package com.example.bluetoothtest

enum class V2Kind(val wireValue: Int) {
    TEXT(1),
    LOCATION(5),
    RECEIPT(6),
    ATTACHMENT(8),
    SEGMENT(9),
    PREKEYS(10);

    companion object {
        /**
         * An unlisted code, such as 2, throws MessageV2Invalid rather than yielding null.
         */
        fun fromWire(value: Int): V2Kind = entries.find { it.wireValue == value }
            ?: throw MessageV2Invalid("Unknown BSM2 kind $value")
    }
}
