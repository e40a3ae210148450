package com.example.bluetoothtest

import java.util.TreeMap

/**
 * Rotating daily lease keys: decides which days are currently held.
 *
 * Pure functions only -- no I/O, no clock of its own.
 */
object DayKeyWindow {
    /** Days after today included in the held window: 27 + today = 28 keys. */
    const val DAYS_AHEAD = 27

    /** The oldest day held: the day containing `epoch - 1` (never below 0). */
    fun firstDay(epoch: Long): Long = PresenceLeases.dayOf((epoch - 1L).coerceAtLeast(0L))

    /** The newest day held: [DAYS_AHEAD] days after today. */
    fun lastDay(epoch: Long): Long = PresenceLeases.dayOf(epoch) + DAYS_AHEAD

    /**
     * Inclusive at both ends. If epoch - 1 falls in the previous day, that day is held alongside
     * today's 28.
     */
    fun contains(epochNow: Long, day: Long): Boolean =
        day in firstDay(epochNow)..lastDay(epochNow)

    /** A new key map for the window at [epoch]. */
    fun fresh(epoch: Long, newKey: () -> ByteArray): Map<Long, ByteArray> =
        roll(emptyMap(), epoch, newKey)

    /**
     * Reconcile [keys] to the held window at [epoch]: drops days before
     * [firstDay] and mints each missing day from today to [lastDay] via
     * [newKey].
     *
     * Returns [keys] unchanged (same instance) when nothing changes.
     */
    fun roll(keys: Map<Long, ByteArray>, epoch: Long, newKey: () -> ByteArray): Map<Long, ByteArray> {
        val first = firstDay(epoch)
        val kept = keys.filterKeys { it >= first }
        // Minting starts at today, not firstDay, so a dropped or absent earlier day is never
        // recreated.
        val missing = (PresenceLeases.dayOf(epoch)..lastDay(epoch)).filter { it !in kept }
        // Equal sizes after filtering mean no day was dropped.
        if (missing.isEmpty() && kept.size == keys.size) return keys
        // TreeMap keeps days ascending whatever the input map's order.
        val out = TreeMap<Long, ByteArray>()
        kept.forEach { (day, key) -> out[day] = key }
        missing.forEach { day -> out[day] = newKey() }
        return out
    }

    /**
     * Expands a single pre-rotation key into the derived lease key for every
     * held day, sorted by day.
     */
    fun migrated(presenceKey: ByteArray, epoch: Long): Map<Long, ByteArray> =
        (firstDay(epoch)..lastDay(epoch)).associateTo(
            TreeMap<Long, ByteArray>()
        ) { day -> day to PresenceLeases.legacyLeaseKey(presenceKey, day) }
}
