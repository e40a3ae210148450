package com.example.bluetoothtest

/**
 * Caps how long a stream search may run once begun. No limit applies while
 * [enabled] returns false.
 */
class StreamSearchBound(
    private val boundMs: Long = DEFAULT_BOUND_MS,
    private val enabled: () -> Boolean = { DebugTunables.streamSearchBound },
) {
    private var startedAtMs: Long? = null

    @Synchronized
    fun begin(nowMs: Long) {
        // Later begin() calls don't restart the clock until end().
        if (startedAtMs == null) startedAtMs = nowMs
    }

    @Synchronized
    fun end() {
        startedAtMs = null
    }

    @Synchronized
    fun remainingMs(nowMs: Long): Long? {
        val started = startedAtMs ?: return null
        // Read on each call, so toggling takes effect at once.
        if (!enabled()) return null
        // Started 1000, bound 60000, now 70000: 0 remains.
        return (started + boundMs - nowMs).coerceAtLeast(0)
    }

    @Synchronized
    fun expired(nowMs: Long): Boolean = remainingMs(nowMs) == 0L

    companion object {
        const val DEFAULT_BOUND_MS = 60_000L
    }
}
