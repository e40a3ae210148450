package com.example.bluetoothtest

/**
 * A bounded ring of recent frames' measured latencies, with on-demand percentiles.
 */
internal class DecoderLatencyWindow(private val capacity: Int = 128) {

    private val samples = LongArray(capacity)
    private var count = 0
    private var next = 0
    private var cachedP99: Long? = null
    private var dirty = false

    fun record(latencyMs: Long) {
        samples[next] = latencyMs.coerceAtLeast(0)
        // Once full, writes wrap and overwrite the oldest sample.
        next = (next + 1) % capacity
        if (count < capacity) count++
        dirty = true
    }

    /** n-th percentile (0..100) of the window, null when empty */
    fun percentileMs(percent: Int): Long? {
        if (count == 0) return null
        // Slots 0 until count are all valid, since the ring fills from 0.
        val window = samples.copyOf(count).also(LongArray::sort)
        // Nearest rank: p99 of 128 samples is index 126; of 8 samples, index 7 (the max).
        val index = ((count * percent + 99) / 100 - 1).coerceIn(0, count - 1)
        return window[index]
    }

    /**
     * Rolling p99, cached so the sort runs only after new samples arrive.
     * Stays null until at least 8 samples are recorded.
     */
    fun p99Ms(): Long? {
        if (count < 8) return null
        if (dirty) {
            cachedP99 = percentileMs(99)
            dirty = false
        }
        return cachedP99
    }
}
