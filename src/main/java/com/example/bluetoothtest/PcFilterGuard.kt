package com.example.bluetoothtest

/**
 * Pure policy for reacting to a refused PC scan filter.
 */
object PcFilterGuard {
    fun refusesFilter(errorCode: Int): Boolean =
        CompactFilterGuard.refusesFilter(errorCode)

    /** What to drop after a refusal: the PC filter first, then compact. */
    enum class Drop { NONE, PC, COMPACT }

    fun dropFor(errorCode: Int, pcActive: Boolean, compactActive: Boolean): Drop = when {
        // Only one filter is dropped per refusal, and PC goes before compact when both are active.
        !refusesFilter(errorCode) -> Drop.NONE
        pcActive -> Drop.PC
        compactActive -> Drop.COMPACT
        else -> Drop.NONE
    }
}
