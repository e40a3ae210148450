/*
 * Formats a millisecond duration for display as under a second, seconds with one decimal, or
 * minutes with two-digit seconds; negative input counts as zero.
 */
package com.example.bluetoothtest

import java.util.Locale

/** Display formatting for [ViewerFrameAgeSnapshot]. */
object ViewerFrameAgeText {

    /** `<1 s`, `3.2 s`, `2 min 05 s`. */
    fun age(ms: Long): String {
        val clamped = ms.coerceAtLeast(0L)
        return when {
            clamped < 1_000L -> "<1 s"
            // Truncates to tenths rather than rounding: 3249 ms gives 32 tenths, shown as 3.2 s.
            clamped < 60_000L -> "%.1f s".format(Locale.US, (clamped / 100L) / 10.0)
            else -> "%d min %02d s".format(Locale.US, clamped / 60_000L, (clamped / 1_000L) % 60L)
        }
    }
}
