/*
 * Keeps the most recent latency samples in a synchronized ring buffer and summarizes them in
 * milliseconds; takeSnapshot reports and then clears only once enough samples exist.
 */
package com.example.bluetoothtest

internal class RollingLatencyStats(private val capacity: Int = 256) {
    private val values = LongArray(capacity); private var count = 0; private var next = 0
    init { require(capacity > 0) }
    /**
     * Negative values are stored as zero, and once the buffer is full the oldest sample is
     * overwritten.
     */
    @Synchronized fun recordNanos(value: Long) { values[next] = value.coerceAtLeast(0); next = (next + 1) % capacity; if (count < capacity) count++ }
    @Synchronized fun reset() { count = 0; next = 0 }

    @Synchronized
    fun takeSnapshot(minimumSamples: Int): LatencySnapshot? {
        require(minimumSamples in 1..capacity)
        if (count < minimumSamples) return null
        val snapshot = snapshot()
        reset()
        return snapshot
    }

    @Synchronized
    fun snapshot(): LatencySnapshot {
        // An empty buffer reports zero for every field.
        if (count == 0) return LatencySnapshot(0, 0.0, 0.0, 0.0, 0.0, 0.0)
        val sorted = values.copyOf(count).sortedArray()
        return LatencySnapshot(sorted.size, sorted.average() / 1_000_000.0, percentile(sorted, 0.50), percentile(sorted, 0.95), percentile(sorted, 0.99), sorted.last() / 1_000_000.0)
    }
    /**
     * Uses nearest rank: with 200 samples, p95 reads index ceil(190) - 1 = 189.
     */
    private fun percentile(sorted: LongArray, percent: Double): Double { val index = kotlin.math.ceil(sorted.size * percent).toInt().coerceIn(1, sorted.size) - 1; return sorted[index] / 1_000_000.0 }
}
