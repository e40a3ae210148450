/*
 * Gives each presentation kind a fixed wire integer and an inline media class. fromWire looks a
 * kind up by its wire integer and throws MessageV2Invalid for unknown values.
 */
package com.example.bluetoothtest

enum class Presentation(val wireValue: Int) {
    FILE(0), PICTURE(1), VOICE(2), VIDEO(3);

    /** Inline media class for this presentation. */
    val inlineClass: Int
        get() = when (this) {
            VOICE -> 1
            PICTURE, FILE -> 2
            VIDEO -> 3
        }

    companion object {
        fun fromWire(value: Int): Presentation = entries.find { it.wireValue == value }
            ?: throw MessageV2Invalid("Unknown presentation $value")
    }
}
