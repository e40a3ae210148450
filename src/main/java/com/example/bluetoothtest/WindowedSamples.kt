/*
 * Holds timestamped samples in parallel deques and drops those older than windowNs, then the
 * oldest beyond maxSamples. It serves a sorted copy that is cached until maxAgeNs passes, and
 * quantile reads a nearest-rank value from it. No locking is done.
 */
package com.example.bluetoothtest

import kotlin.collections.ArrayDeque
import kotlin.math.ceil

internal class WindowedSamples(
    private val windowNs: Long,
    private val maxSamples: Int = 8192,
) {
    private val times = ArrayDeque<Long>()
    private val values = ArrayDeque<Long>()
    private var cacheNs = Long.MIN_VALUE
    private var cacheSorted = LongArray(0)

    val size: Int get() = values.size

    fun add(nowNs: Long, value: Long) {
        times.addLast(nowNs)
        values.addLast(value)
        prune(nowNs)
        // Age pruning runs first, and then the cap drops the oldest samples whatever their age.
        while (values.size > maxSamples) {
            times.removeFirst()
            values.removeFirst()
        }
    }

    fun prune(nowNs: Long) {
        while (times.isNotEmpty() && nowNs - times.first() > windowNs) {
            times.removeFirst()
            values.removeFirst()
        }
    }

    fun clear() {
        times.clear()
        values.clear()
        // Resetting the marker makes the next sorted call rebuild instead of returning values from
        // before the clear.
        cacheNs = Long.MIN_VALUE
    }

    fun sorted(nowNs: Long, maxAgeNs: Long): LongArray {
        prune(nowNs)
        // A maxAgeNs of zero or less rebuilds on every call. The returned array is the cache
        // itself, shared across calls.
        if (cacheNs == Long.MIN_VALUE ||
            maxAgeNs <= 0L ||
            nowNs - cacheNs >= maxAgeNs
        ) {
            cacheSorted = values.toLongArray().also { it.sort() }
            cacheNs = nowNs
        }
        return cacheSorted
    }

    companion object {
        /**
         * Nearest rank: 10 samples at q = 0.95 give ceil(9.5) = 10, so index 9; q = 0 clamps to
         * rank 1, index 0.
         */
        fun quantile(sorted: LongArray, q: Double): Long =
            if (sorted.isEmpty()) 0L
            else sorted[ceil(sorted.size * q).toInt().coerceIn(1, sorted.size) - 1]
    }
}
