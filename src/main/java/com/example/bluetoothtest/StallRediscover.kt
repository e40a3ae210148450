package com.example.bluetoothtest

/**
 * How long a stalled 2M setup waits before the peer is discovered again and redialled on 1M.
 */
object StallRediscover {
    const val DEFAULT_MS = 8_000L
    const val MIN_MS = 1_000L
    const val MAX_MS = 30_000L

    /** A debug override in range; zero or less means the default. */
    fun normalize(ms: Long): Long = if (ms <= 0L) DEFAULT_MS else ms.coerceIn(MIN_MS, MAX_MS)
}
