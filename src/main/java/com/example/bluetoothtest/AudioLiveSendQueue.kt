package com.example.bluetoothtest

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong

/**
 * Shedding decision for one mesh child's send queue. The caller supplies the
 * queue plus sheddability, enqueue-time and size lookups. The shed plan comes
 * from [AudioLiveQueuePolicy], and the stall verdict comes from
 * [AudioLiveChildHealth].
 */
internal class AudioLiveSendQueue<T : Any>(
    val queue: LinkedBlockingQueue<T>,
    private val sheddable: (T) -> Boolean,
    private val queuedAtNs: (T) -> Long,
    private val sizeOf: (T) -> Int,
    /** Passed through to [AudioLiveQueuePolicy.planShed]. */
    private val ageBound: Boolean,
) {
    val health = AudioLiveChildHealth()
    private val shedTotalCounter = AtomicLong()

    class Outcome(
        val removed: Int,
        val removedBytes: Long,
        /** Cumulative per-child shed count after this op. */
        val shedTotal: Long,
        val verdict: AudioLiveChildHealth.Reason,
        val oldestAgeMs: Long,
    )

    fun afterEnqueue(item: T, nowNs: Long): Outcome {
        val nowMs = nowNs / 1_000_000
        // Only sheddable items are reported to health.
        if (sheddable(item)) health.onQueued(nowMs)
        // Copy the queue so planShed indices point into a fixed list while other threads keep
        // adding or taking items.
        val snapshot = snapshot(queue)
        val queued = snapshot.map { AudioLiveQueued(sheddable(it), queuedAtNs(it)) }
        var removed = 0
        var removedBytes = 0L
        for (index in AudioLiveQueuePolicy.planShed(queued, nowNs, ageBound)) {
            val victim = snapshot[index]
            // The consumer may already have taken the victim, so only items actually removed are
            // counted.
            if (queue.remove(victim)) {
                removed++
                removedBytes += sizeOf(victim)
            }
        }
        if (removed > 0) health.onShed(removed, nowMs)
        val total = if (removed > 0) shedTotalCounter.addAndGet(removed.toLong())
            else shedTotalCounter.get()
        val age = oldestAgeMs(nowNs)
        return Outcome(
            removed = removed,
            removedBytes = removedBytes,
            shedTotal = total,
            verdict = health.verdict(age, nowMs),
            oldestAgeMs = age,
        )
    }

    fun oldestAgeMs(nowNs: Long): Long {
        val head = queue.peek() ?: return 0L
        // Clamped at zero, so an item stamped after nowNs gives age 0. For example, 2_500_000 ns
        // elapsed gives 2 ms.
        return ((nowNs - queuedAtNs(head)).coerceAtLeast(0)) / 1_000_000
    }

    /**
     * Removes and returns every queued item that is sheddable; items that are
     * not sheddable stay queued.
     */
    fun discardSheddable(): List<T> {
        val removedItems = mutableListOf<T>()
        for (item in snapshot(queue)) {
            // Items that are not sheddable stay queued, and a failed remove means the item was
            // already taken.
            if (sheddable(item) && queue.remove(item)) removedItems += item
        }
        return removedItems
    }

    companion object {
        fun <E> snapshot(source: Collection<E>): List<E> = ArrayList(source)
    }
}
