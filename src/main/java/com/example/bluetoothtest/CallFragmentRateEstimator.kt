/*
 * Keeps the highest delivered kbps for each second of the injected clock in a ring of
 * RATE_WINDOW_S slots, indexed by second modulo the window, and reports the largest slot under
 * RATE_WINDOW_S seconds old; both methods lock the shared arrays.
 */
package com.example.bluetoothtest

/**
 * Ten one-second buckets of delivered kbps; only measurements younger than 10 s count toward
 * the peak.
 */
internal class CallFragmentRateEstimator(private val nanoTime: () -> Long = System::nanoTime) {
    private val bucketKbps = IntArray(CallFragmentAirtime.RATE_WINDOW_S)
    private val bucketSecond = LongArray(CallFragmentAirtime.RATE_WINDOW_S) { Long.MIN_VALUE }

    @Synchronized fun onDelivered(kbps: Int) {
        if (kbps <= 0) return
        val second = Math.floorDiv(nanoTime(), 1_000_000_000L)
        val slot = Math.floorMod(second, CallFragmentAirtime.RATE_WINDOW_S.toLong()).toInt()
        // Two readings in the same second keep the larger; a slot left from an older second is
        // overwritten, e.g. second 23 reuses slot 3 from second 13.
        bucketKbps[slot] = if (bucketSecond[slot] == second) maxOf(bucketKbps[slot], kbps) else kbps
        bucketSecond[slot] = second
    }

    @Synchronized fun peakKbps(): Int {
        val second = Math.floorDiv(nanoTime(), 1_000_000_000L)
        var peak = 0
        for (index in bucketKbps.indices) {
            if (bucketKbps[index] > 0 &&
                second - bucketSecond[index] < CallFragmentAirtime.RATE_WINDOW_S
            ) peak = maxOf(peak, bucketKbps[index])
        }
        return peak
    }
}
