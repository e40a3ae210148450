package com.example.bluetoothtest

import android.util.Log
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit

/**
 * Bounded, KEYED control-message queue.
 *
 * Named controls occupy at most ONE pending slot per key; a keyed offer that
 * would exceed [capacity] distinct pending keys is REFUSED (counted and
 * reported through [onRefused]), never evicting anything already queued.
 * Must-deliver messages are never dropped by this queue: they are appended
 * (or prepended via [offerMustFirst]) without a cap.
 *
 * Thread-safe; the consumer may block in [poll].
 */
class BoundedControlQueue<T : Any>(
    private val capacity: Int,
    private val name: String,
    private val onRefused: (String) -> Unit = { Log.w("BluetoothVideo", it) },
) {
    private val entries = ArrayDeque<Entry<T>>()
    // Mirrors the keys of keyed entries in entries. Must-deliver entries carry a null key, so they
    // never count toward capacity.
    private val pendingKeys = HashSet<Any>()
    private val lock = Object()
    private var refused = 0L

    private class Entry<T>(val item: T, val key: Any?)

    /** Current queue depth. */
    val size: Int
        get() = synchronized(lock) { entries.size }

    /** Keyed controls refused since creation. */
    val refusedOffers: Long
        get() = synchronized(lock) { refused }

    /**
     * Enqueue must-deliver messages FIRST, ahead of everything already
     * queued. The order of [items] is preserved.
     */
    fun offerMustFirst(items: List<T>) {
        if (items.isEmpty()) return
        synchronized(lock) {
            // Prepending in reverse keeps the caller's order at the head. For example, [a, b] ends
            // up as a, b, followed by the older entries.
            items.asReversed().forEach { entries.addFirst(Entry(it, null)) }
            lock.notifyAll()
        }
    }

    /** Enqueue a must-deliver message at the tail. */
    fun offerMust(item: T) {
        synchronized(lock) {
            entries.addLast(Entry(item, null))
            lock.notifyAll()
        }
    }

    /**
     * Offer a named control carrying [key]. At most one pending control per
     * key is stored; a second offer for the same key while one is pending
     * replaces the pending entry's payload IN PLACE when [replace] is true,
     * and is dropped when false. Returns false only when the offer is refused
     * because [capacity] distinct keys are already pending; the refusal is
     * reported via [onRefused].
     */
    fun offerKeyed(key: Any, item: T, replace: Boolean = false): Boolean {
        synchronized(lock) {
            if (key in pendingKeys) {
                if (replace) {
                    // Replace the payload in its original slot so queue order is kept.
                    val index = entries.indexOfFirst { it.key == key }
                    if (index >= 0) {
                        // ArrayDeque has no indexed set, so the deque is rebuilt from a list copy.
                        // Each replacement costs O(n).
                        val snapshot = entries.toMutableList()
                        snapshot[index] = Entry(item, key)
                        entries.clear()
                        entries.addAll(snapshot)
                    }
                }
                // A duplicate key reports true even when its payload is dropped. Only a capacity
                // refusal returns false.
                return true
            }
            // Only distinct pending keys are counted here. Any number of must-deliver entries may
            // also be queued.
            if (pendingKeys.size >= capacity) {
                refused += 1
                onRefused("$name control queue full ($capacity keyed controls): refused $key (refused so far $refused)")
                return false
            }
            pendingKeys.add(key)
            entries.addLast(Entry(item, key))
            lock.notifyAll()
            return true
        }
    }

    /** Blocks up to the timeout for the next item (null on timeout). */
    fun poll(timeoutMs: Long, unit: TimeUnit): T? {
        // The deadline is fixed before taking the lock, so time spent waiting for the lock counts
        // toward the timeout.
        val deadlineNs = System.nanoTime() + unit.toNanos(timeoutMs)
        synchronized(lock) {
            while (true) {
                take()?.let { return it }
                val remainingNs = deadlineNs - System.nanoTime()
                if (remainingNs <= 0L) return null
                // A wakeup can be spurious, or another consumer can take the item first. The loop
                // re-checks and recomputes the remaining time. For example, 2_500_000 ns becomes
                // wait(2, 500_000).
                lock.wait(remainingNs / 1_000_000L, (remainingNs % 1_000_000L).toInt())
            }
        }
    }

    /** Non-blocking poll — null when empty. */
    fun poll(): T? = synchronized(lock) { take() }

    fun clear() {
        synchronized(lock) {
            entries.clear()
            // Nobody is notified here. Blocked pollers keep waiting until a later offer or their
            // deadline.
            pendingKeys.clear()
        }
    }

    private fun take(): T? {
        val entry = entries.pollFirst() ?: return null
        // Freeing the key lets the same control be offered again once it has been taken.
        entry.key?.let { pendingKeys.remove(it) }
        return entry.item
    }
}
