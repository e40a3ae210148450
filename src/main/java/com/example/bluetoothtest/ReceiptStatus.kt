package com.example.bluetoothtest

/** What happened to a bundle, as reported back to its author. */
enum class ReceiptStatus(val wireValue: Int) {
    DELIVERED(1), READ(2), DOWNLOADED(3),
    KEY_GONE(4);

    companion object {
        /**
         * An unknown wire value throws MessageV2Invalid instead of returning null.
         */
        fun fromWire(value: Int): ReceiptStatus =
            entries.firstOrNull { it.wireValue == value } ?: throw MessageV2Invalid("Unknown receipt status $value")
    }
}
