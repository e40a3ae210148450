package com.example.bluetoothtest

/** Label key for a timer choice; any other value reads as Off. */
object DisappearLabels {
    /**
     * Values must match DisappearChoices.SECONDS; e.g. 7_200 reads as Off.
     */
    fun key(seconds: Int): String = when (seconds) {
        3_600 -> "mv2_ui_timer_hour"
        86_400 -> "mv2_ui_timer_day"
        604_800 -> "mv2_ui_timer_week"
        2_592_000 -> "mv2_ui_timer_month"
        else -> "mv2_ui_timer_off"
    }
}
