/*
 * Picks which relay queue entries to drop by age. Nothing is dropped until the first sheddable
 * entry is over 3 s old; then every sheddable entry over 1.5 s old is dropped.
 */
package com.example.bluetoothtest

/**
 * Pure oldest-first shedding decision for a relay queue.
 */
object AudioLiveQueuePolicy {
    fun planShed(queue: List<AudioLiveQueued>, nowNs: Long, enabled: Boolean): List<Int> {
        if (!enabled) return emptyList()
        val oldest = queue.firstOrNull(AudioLiveQueued::sheddable) ?: return emptyList()
        // Ages are cut to whole milliseconds, so exactly 3 s does not count as too old.
        if (ageMs(nowNs, oldest) <= 3_000L) return emptyList()
        return queue.indices.filter { index ->
            val item = queue[index]
            item.sheddable && ageMs(nowNs, item) > 1_500L
        }
    }

    /**
     * A negative age, from a time before queuedAtNs, counts as zero.
     */
    private fun ageMs(nowNs: Long, item: AudioLiveQueued): Long =
        ((nowNs - item.queuedAtNs).coerceAtLeast(0L)) / 1_000_000L
}
