package com.example.bluetoothtest

import kotlin.math.abs

/** Auto-download limits, nearest-snapped. */
object AutoDownloadChoices {
    val MEGABYTES = listOf(0, 1, 8, 25, 64) // 0 = never auto-download
    /**
     * Snaps to the closest entry, e.g. 40 gives 25 (15 away versus 24). The 8 fallback is used
     * only if the list is empty.
     */
    fun nearest(mb: Int): Int = MEGABYTES.minByOrNull { abs(it - mb) } ?: 8
    /** Settings key for a megabyte limit; any other value maps to the
     *  "any size" key. */
    fun key(mb: Int): String = when (mb) {
        0 -> "mv2_ui_autodl_never"
        1 -> "mv2_ui_autodl_1"
        8 -> "mv2_ui_autodl_8"
        25 -> "mv2_ui_autodl_25"
        else -> "mv2_ui_autodl_any"
    }
}
