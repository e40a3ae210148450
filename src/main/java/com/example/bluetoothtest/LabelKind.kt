package com.example.bluetoothtest

/**
 * The kinds of label a node can sign for itself.
 */
enum class LabelKind(val wireValue: Int, val maxBytes: Int) {
    /**
     * maxBytes counts UTF-8 bytes, and LabelText.normalize enforces it.
     */
    PERSON_NAME(1, 32),
    STREAM_TITLE(2, 48);

    companion object {
        /**
         * Retired wire value of the former call-subject kind. [fromWire] never maps it to a kind.
         */
        const val RETIRED_CALL_SUBJECT: Int = 3

        fun fromWire(value: Int): LabelKind? =
            LabelKind.values().firstOrNull { it.wireValue == value }
    }
}
