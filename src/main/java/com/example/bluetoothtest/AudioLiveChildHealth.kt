package com.example.bluetoothtest

/**
 * Whether one child still takes the live audio queued for it. The queue reports each sheddable
 * record it takes ([onQueued]) and each batch of records the age bound shed ([onShed]); the
 * verdict weighs those over the last [WINDOW_MS] together with the age of the oldest queued item.
 */
class AudioLiveChildHealth {
    /** Why a child is, or is not, keeping up. */
    enum class Reason {
        /** The child drains its queue. */
        HEALTHY,

        /** Over the window the age bound shed at least half of the audio queued for it. */
        SHEDDING,

        /** The oldest queued item is [STALL_BACKLOG_MS] old or more: nothing is draining. */
        STALLED,
    }

    // Arrival times of queued records and (time, count) of shed batches inside the window.
    private val queuedAtMs = ArrayDeque<Long>()
    private val shedAtMs = ArrayDeque<Pair<Long, Int>>()

    /** One sheddable record was queued at [nowMs]. */
    @Synchronized
    fun onQueued(nowMs: Long) {
        queuedAtMs.addLast(nowMs)
        trim(nowMs)
    }

    /** The age bound shed [count] records at [nowMs]. */
    @Synchronized
    fun onShed(count: Int, nowMs: Long) {
        if (count > 0) shedAtMs.addLast(nowMs to count)
        trim(nowMs)
    }

    /** The child's state given the age of its oldest queued item. */
    @Synchronized
    fun verdict(oldestAgeMs: Long, nowMs: Long): Reason {
        trim(nowMs)
        if (oldestAgeMs >= STALL_BACKLOG_MS) return Reason.STALLED
        val shed = shedAtMs.sumOf { it.second }
        // Queued counts every record, shed ones included, so half means the child lost half.
        if (shed > 0 && shed * 2 >= queuedAtMs.size) return Reason.SHEDDING
        return Reason.HEALTHY
    }

    private fun trim(nowMs: Long) {
        while (queuedAtMs.isNotEmpty() && nowMs - queuedAtMs.first() > WINDOW_MS) queuedAtMs.removeFirst()
        while (shedAtMs.isNotEmpty() && nowMs - shedAtMs.first().first > WINDOW_MS) shedAtMs.removeFirst()
    }

    companion object {
        const val WINDOW_MS = 10_000L
        const val STALL_BACKLOG_MS = 6_000L
    }
}
