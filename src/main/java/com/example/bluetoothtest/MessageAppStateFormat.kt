/*
 * Turns an importance number and three optional device flags into one compact status string,
 * mapping importance to a named band and each flag to 1, 0, or ? for null.
 */
package com.example.bluetoothtest

object MessageAppStateFormat {
    fun format(importance: Int, interactive: Boolean?, deviceIdle: Boolean?, powerSave: Boolean?): String {
        // Branches are inclusive upper bounds tried in order, so 150 passes 125 and lands on
        // visible, while 400 falls through to cached.
        val band = when {
            importance <= 100 -> "foreground"
            importance <= 125 -> "foreground_service"
            importance <= 200 -> "visible"
            importance <= 230 -> "perceptible"
            importance <= 300 -> "service"
            importance < 400 -> "cached_service"
            else -> "cached"
        }
        return "importance=$band($importance),interactive=${flag(interactive)},doze=${flag(deviceIdle)},powersave=${flag(powerSave)}"
    }

    private fun flag(value: Boolean?): String = when (value) {
        true -> "1"
        false -> "0"
        null -> "?"
    }
}
