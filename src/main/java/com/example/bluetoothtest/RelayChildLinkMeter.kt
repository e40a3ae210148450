package com.example.bluetoothtest

/**
 * Measures the real capacity of the link into a single relay child.
 *
 * Three rates are tracked over the same sliding [windowMs] of ticks, so that they
 * remain comparable with one another:
 *
 *  - [Rates.deliveredKbps]   bytes actually reaching the child
 *  - [Rates.offeredFullKbps] full bytes offered to the child
 *  - [Rates.offeredBaseKbps] base bytes offered to the child
 *
 * And a longer-horizon estimate, [Rates.busyCapacityKbps], of what the link carries
 * when it is saturated: bytes delivered between adjacent ticks that were both
 * backlogged, divided by the time between them. It is taken over
 * [capacityWindowMs] rather than [windowMs].
 */
class RelayChildLinkMeter(
    private val windowMs: Long = 3_000L,
    /** Second, slower window used to estimate busy-link capacity. */
    private val capacityWindowMs: Long = 10_000L,
) {
    /**
     * Byte counts are running totals; every rate below is a difference between two ticks divided
     * by the time between them.
     */
    private class Tick(
        val atMs: Long,
        val delivered: Long,     // bytes that reached the child
        val offeredFull: Long,   // full bytes offered
        val offeredBase: Long,   // base bytes offered
        /** The link was backlogged during this tick. */
        val busy: Boolean,
    )

    /**
     * Oldest first, and the window logic assumes atMs never decreases from one tick to the next.
     */
    private val ticks = ArrayDeque<Tick>()
    /**
     * Held between calls and left unchanged on any tick that sees less than 1,500 ms of busy
     * pairs.
     */
    private var capacityKbps: Int? = null
    /**
     * Long.MIN_VALUE marks "never measured" and is reported as an age of Long.MAX_VALUE.
     */
    private var capacityAtMs: Long = Long.MIN_VALUE

    data class Rates(
        val deliveredKbps: Int,
        val offeredFullKbps: Int,
        val offeredBaseKbps: Int,
        /**
         * The link's last measured delivery ceiling, or `null` until the link has
         * carried enough busy traffic.
         *
         * It is held rather than expired; see [busyCapacityAgeMs] for how old it is.
         */
        val busyCapacityKbps: Int?,
        /**
         * How long ago [busyCapacityKbps] was measured, or [Long.MAX_VALUE] if it
         * never was.
         */
        val busyCapacityAgeMs: Long,
    )

    /**
     * Serializes updates to the deque and to the held capacity across callers.
     */
    @Synchronized
    fun onTick(
        nowMs: Long,
        deliveredBytes: Long,
        offeredFullBytes: Long,
        offeredBaseBytes: Long,
        /** This tick had queued data the link did not carry; only adjacent pairs
         * of such ticks count toward capacity. */
        backlogged: Boolean,
    ): Rates {
        ticks.addLast(Tick(nowMs, deliveredBytes, offeredFullBytes, offeredBaseBytes, backlogged))
        /**
         * The front is dropped only while the next tick is also outside the window, so one tick at
         * or past the edge stays as the baseline, and the current tick is never removed.
         */
        while (ticks.size >= 2 && nowMs - ticks[1].atMs >= capacityWindowMs) ticks.removeFirst()
        // Capacity is bytes summed over adjacent *busy* pairs divided by the time
        // summed over those same pairs, so a single busy tick contributes nothing.
        var busyBytes = 0L
        var busyMs = 0L
        val snapshot = ticks.toList()
        for (i in 1 until snapshot.size) {
            val prev = snapshot[i - 1]
            val cur = snapshot[i]
            val dtMs = cur.atMs - prev.atMs
            if (prev.busy && cur.busy) {
                // Running totals, so this difference is the bytes carried during this interval
                // alone.
                busyBytes += cur.delivered - prev.delivered
                busyMs += dtMs
            }
        }
        // Only report a capacity once enough busy time has been observed.
        if (busyMs >= MIN_BUSY_MS) {
            // bytes * 8 / ms is kbps: 1,500,000 bytes over 2,000 busy ms gives 12,000,000 / 2,000
            // = 6,000.
            capacityKbps = (busyBytes * 8 / busyMs).toInt()
            capacityAtMs = nowMs
        }

        // Window-averaged kbps over the most recent `windowMs` of ticks, divided by
        // the actual elapsed time rather than an assumed tick interval.
        val windowTick = snapshot.lastOrNull { nowMs - it.atMs >= windowMs } ?: snapshot.first()
        /**
         * When no tick is windowMs old, the oldest is the baseline, so early rates cover less
         * time. If only the current tick exists, every difference is 0, and the floor of 1 only
         * avoids dividing by zero.
         */
        val elapsedMs = (nowMs - windowTick.atMs).coerceAtLeast(1L)
        /**
         * A running total that went backwards yields 0 rather than a negative rate.
         */
        fun kbps(now: Long, then: Long): Int = (((now - then) * 8) / elapsedMs).toInt().coerceAtLeast(0)

        return Rates(
            deliveredKbps = kbps(deliveredBytes, windowTick.delivered),
            offeredFullKbps = kbps(offeredFullBytes, windowTick.offeredFull),
            offeredBaseKbps = kbps(offeredBaseBytes, windowTick.offeredBase),
            busyCapacityKbps = capacityKbps,
            busyCapacityAgeMs = if (capacityAtMs == Long.MIN_VALUE) Long.MAX_VALUE else nowMs - capacityAtMs,
        )
    }

    private companion object {
        /** Minimum measured busy time before capacity is reported. */
        const val MIN_BUSY_MS = 1_500L
    }
}
