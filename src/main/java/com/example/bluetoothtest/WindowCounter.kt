/*
 * Keeps a running sum of the counts added within the last windowMs and evicts expired entries
 * lazily on each add and read, holding the object's lock.
 */
package com.example.bluetoothtest

import kotlin.collections.ArrayDeque

internal class WindowCounter(
    private val windowMs: Long,
    private val nowMs: () -> Long,
) {
    private val events = ArrayDeque<Pair<Long, Int>>()
    private var total = 0

    @Synchronized
    fun add(count: Int) {
        evict()
        events.addLast(nowMs() to count)
        total += count
    }

    @Synchronized
    fun total(): Int {
        evict()
        return total
    }

    private fun evict() {
        val now = nowMs()
        // An entry exactly windowMs old is still counted.
        while (events.isNotEmpty() && now - events.first().first > windowMs)
            total -= events.removeFirst().second
    }
}
