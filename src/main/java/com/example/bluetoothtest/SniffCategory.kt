/*
 * Sorts files into coarse content categories and derives two flags per category; no category is
 * both openable and dangerous.
 */
package com.example.bluetoothtest

/** Coarse content category of a file. */
enum class SniffCategory {
    PICTURE, AUDIO, VIDEO, PDF, TEXT, MARKUP, ARCHIVE, OFFICE, INSTALLABLE, EXECUTABLE, SCRIPT, UNKNOWN;

    /**
     * MARKUP, ARCHIVE, OFFICE and UNKNOWN are neither openable nor dangerous.
     */
    val openAllowed: Boolean
        get() = this == PICTURE || this == AUDIO || this == VIDEO || this == PDF || this == TEXT

    val dangerous: Boolean
        get() = this == INSTALLABLE || this == EXECUTABLE || this == SCRIPT
}
