package com.example.bluetoothtest

/**
 * Health of one audio-live child's queue, for the relay and the sender: a child whose queued
 * audio stays older than [backlogLimitMs] while audio keeps arriving falls behind, and one whose
 * queue had to shed [shedLimit] times within [shedWindowMs] cannot carry the stream.
 */
class AudioLiveChildHealth(
    private val backlogLimitMs: Long = BACKLOG_LIMIT_MS,
    private val shedWindowMs: Long = SHED_WINDOW_MS,
    private val shedLimit: Int = SHED_LIMIT,
) {
    enum class Reason { HEALTHY, BACKLOG, SHEDDING }

    private var lastQueuedMs = Long.MIN_VALUE
    private val shedAtMs = ArrayDeque<Long>()

    /** A sheddable audio record was queued for the child. */
    @Synchronized
    fun onQueued(nowMs: Long) {
        lastQueuedMs = nowMs
    }

    /** The queue shed [count] records at [nowMs]. */
    @Synchronized
    fun onShed(count: Int, nowMs: Long) {
        if (count > 0) shedAtMs.addLast(nowMs)
        prune(nowMs)
    }

    /** The child's state given the age of its oldest queued record. */
    @Synchronized
    fun verdict(oldestAgeMs: Long, nowMs: Long): Reason {
        prune(nowMs)
        // An old head only counts while audio is still arriving; a quiet source is not the child's fault.
        val arriving = lastQueuedMs != Long.MIN_VALUE && nowMs - lastQueuedMs <= backlogLimitMs
        return when {
            shedAtMs.size >= shedLimit -> Reason.SHEDDING
            arriving && oldestAgeMs > backlogLimitMs -> Reason.BACKLOG
            else -> Reason.HEALTHY
        }
    }

    private fun prune(nowMs: Long) {
        while (shedAtMs.isNotEmpty() && nowMs - shedAtMs.first() > shedWindowMs) shedAtMs.removeFirst()
    }

    companion object {
        /** The queue policy starts shedding past 3 s; a head that old is behind. */
        const val BACKLOG_LIMIT_MS = 3_000L
        const val SHED_WINDOW_MS = 10_000L
        const val SHED_LIMIT = 3
    }
}
