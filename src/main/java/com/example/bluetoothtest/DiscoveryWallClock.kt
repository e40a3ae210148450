package com.example.bluetoothtest

/**
 * Shared BLE discovery wall time.
 *
 * The system clock plus an optional whole-day offset, which can only be set
 * when debug contact control is allowed.
 */
object DiscoveryWallClock {
    const val MAX_DAYS = 28

    @Volatile
    private var offsetMs = 0L

    val dayOffset: Int
        get() = (offsetMs / 86_400_000L).toInt()

    fun nowMs(): Long = System.currentTimeMillis() + offsetMs

    internal fun setDayOffset(days: Int, buildDebug: Boolean, debuggable: Boolean): Boolean {
        // A refused request leaves the previous offset in place.
        if (!DebugContactControl.isAllowed(buildDebug, debuggable) || days !in 0..MAX_DAYS) {
            return false
        }
        // Long math is required: 28 days is 2,419,200,000 ms, past Int.MAX_VALUE.
        offsetMs = days * 86_400_000L
        return true
    }

    internal fun resetForTest() {
        offsetMs = 0L
    }
}
