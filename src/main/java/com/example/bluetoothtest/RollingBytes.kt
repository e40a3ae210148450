/*
 * Sums bytes over a sliding window of fixed time buckets that are reused in rotation.
 */
package com.example.bluetoothtest

internal class RollingBytes(windowNs: Long = 1_000_000_000L, private val buckets: Int = 10) {
    private val bucketNs = windowNs / buckets
    private val counts = LongArray(buckets)
    private val epochs = LongArray(buckets) { Long.MIN_VALUE }
    /**
     * A slot holding an older epoch is cleared before reuse; with the default 100 ms buckets, 1.25
     * s gives epoch 12 and slot 2.
     */
    fun add(nowNs: Long, bytes: Long) { val epoch = Math.floorDiv(nowNs, bucketNs); val index = Math.floorMod(epoch, buckets.toLong()).toInt(); if (epochs[index] != epoch) { epochs[index] = epoch; counts[index] = 0 }; counts[index] += bytes }
    /**
     * Slots whose epoch falls outside the window are skipped.
     */
    fun sum(nowNs: Long): Long { val epoch = Math.floorDiv(nowNs, bucketNs); var total = 0L; for (index in 0 until buckets) if (epochs[index] > epoch - buckets && epochs[index] <= epoch) total += counts[index]; return total }
}
