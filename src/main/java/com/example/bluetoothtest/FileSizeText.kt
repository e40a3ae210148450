package com.example.bluetoothtest

import java.util.Locale

/** One size text for list rows and captions, in decimal units. */
object FileSizeText {
    fun of(bytes: Long, locale: Locale = Locale.getDefault()): String = when {
        bytes < 1_000L -> "$bytes B"
        // Rounding shows 999_999 bytes as "1000 KB". The locale sets the decimal separator.
        bytes < 1_000_000L -> String.format(locale, "%.0f KB", bytes / 1_000.0)
        // Below 10 MB one decimal is shown, so 2_500_000 becomes "2.5 MB". Above that, whole
        // megabytes are shown.
        bytes < 10_000_000L -> String.format(locale, "%.1f MB", bytes / 1_000_000.0)
        bytes < 1_000_000_000L -> String.format(locale, "%.0f MB", bytes / 1_000_000.0)
        else -> String.format(locale, "%.1f GB", bytes / 1_000_000_000.0)
    }
}
