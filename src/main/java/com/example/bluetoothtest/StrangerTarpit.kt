package com.example.bluetoothtest

/**
 * The tarpit for strangers: how long to wait before accepting one more
 * connection attempt from a peer who has been knocking.
 *
 * The sequence: short waits for the first five probes, then doubling from 1s
 * (6th: 1s, 7th: 2s, …), capped at 30s.
 *
 * The counter resets when the session epoch changes, and [forgive] takes
 * back one step within the same epoch.
 */
class StrangerTarpit {
    private var probes = 0
    private var epoch = -1L

    /**
     * Records one stranger probe against the given session epoch and returns
     * the wait before accepting it. A new epoch discards the previous count.
     */
    @Synchronized
    fun nextDelayMs(currentEpoch: Long): Long {
        // A changed epoch, including the first call against -1, starts the count over.
        if (currentEpoch != epoch) { epoch = currentEpoch; probes = 0 }
        probes += 1
        return delayMs(probes)
    }

    /** Forgives one step of the current epoch's count. */
    @Synchronized
    fun forgive(currentEpoch: Long) {
        // Never drops below zero, and a stale epoch is ignored.
        if (currentEpoch == epoch && probes > 0) probes -= 1
    }

    companion object {
        const val CAP_MS = 30_000L

        /** 1s · 2^(n-6), capped; zero for n <= 0. */
        fun delayMs(n: Int): Long {
            if (n <= 0) return 0L
            val shift = n - 6
            // Returns early because `shl` on a Long uses only the low 6 bits of the shift, so a
            // very large n would wrap around.
            if (shift >= 15) return CAP_MS
            // For n = 1..5 the value is 1000 shr 5..1, giving 31, 62, 125, 250 and 500 ms. From n
            // = 11 (32 s) the cap applies.
            val ms = if (shift >= 0) 1_000L shl shift else 1_000L shr -shift
            return minOf(ms, CAP_MS)
        }
    }
}
