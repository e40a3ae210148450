package com.example.bluetoothtest

/**
 * Who may learn your name, stored under [prefValue].
 * Unknown values read as [EVERYONE].
 */
enum class NamesAudience(val prefValue: String) {
    EVERYONE("everyone"),
    VERIFIED_ONLY("verified"),
    NOBODY("nobody");

    companion object {
        /**
         * A null or unrecognized value gives EVERYONE.
         */
        fun fromPref(value: String?): NamesAudience =
            entries.find { it.prefValue == value } ?: EVERYONE
    }
}
