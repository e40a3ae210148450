package com.example.bluetoothtest

/** The disappearing-message timer choices, in seconds. 0 = Off. */
object DisappearChoices {
    /**
     * Kept ascending for nearest(); e.g. 90_000 maps to 86_400.
     */
    val SECONDS = listOf(0, 3_600, 86_400, 604_800, 2_592_000) // Off,1h,24h,7d,30d

    /** The largest offered choice ≤ [seconds], or 0 (Off) if none. */
    fun nearest(seconds: Int): Int = SECONDS.lastOrNull { it <= seconds } ?: 0
}
