package com.example.bluetoothtest

/** Fragment sizing from a target airtime per fragment and the measured link rate. */
internal object CallFragmentAirtime {
    const val DEFAULT_TARGET_MS = 40
    const val MAX_TARGET_MS = 250
    const val MAX_CHUNK_BYTES = 4 * 1024
    const val MIN_CHUNK_BYTES = 675
    const val PER_FRAGMENT_OVERHEAD_BYTES = 75
    const val MAX_OVERHEAD_PERCENT = 10
    const val HOP_RECORD_HEADER_BYTES = 17
    /**
     * Also the bucket count and window length used by CallFragmentRateEstimator.
     */
    const val RATE_WINDOW_S = 10

    /**
     * Negative requests become 0, which disables airtime sizing below.
     */
    fun clampTargetMs(requested: Int): Int = requested.coerceIn(0, MAX_TARGET_MS)

    /**
     * Priority order is delivered peak, then arrival, then probe. Zero or negative rates are
     * skipped.
     */
    fun pickRate(peakDeliveredKbps: Int, arrivalKbps: Int, probeKbps: Int?): FragmentRate = when {
        peakDeliveredKbps > 0 -> FragmentRate(peakDeliveredKbps, FragmentRateSource.DELIVERED)
        arrivalKbps > 0 -> FragmentRate(arrivalKbps, FragmentRateSource.ARRIVAL)
        probeKbps != null && probeKbps > 0 -> FragmentRate(probeKbps, FragmentRateSource.PROBE)
        else -> FragmentRate.UNKNOWN
    }

    fun targetChunkBytes(targetMs: Int, rate: FragmentRate): Int {
        // Falls back to 2 KiB when there is no target or no known rate.
        if (targetMs <= 0 || rate.kbps <= 0) return 2 * 1024
        // kbps equals bits per ms, so 800 kbps × 40 ms / 8 = 4000 bytes. Long keeps the product
        // from overflowing.
        val airtimeBytes = (rate.kbps.toLong() * targetMs / 8L)
            .coerceAtMost(MAX_CHUNK_BYTES.toLong()).toInt()
        val safeBytes = if (rate.source == FragmentRateSource.PROBE) {
            // A probe-only estimate is capped at 2 KiB.
            airtimeBytes.coerceAtMost(2 * 1024)
        } else airtimeBytes
        // The floor applies even when airtime asks for less: 100 kbps × 40 ms / 8 = 500 becomes
        // 675.
        return safeBytes.coerceIn(MIN_CHUNK_BYTES, MAX_CHUNK_BYTES)
    }

    /** The largest packet sent whole: 1.5× the target chunk. */
    fun wholePacketLimitBytes(targetChunk: Int): Int = targetChunk + targetChunk / 2

    fun shouldFragment(
        packetPlaintextBytes: Int,
        flags: Int,
        targetMs: Int,
        rate: FragmentRate,
    ): Boolean = if (targetMs <= 0) {
        // A zero target falls back to the CallVideoFragments rule.
        CallVideoFragments.shouldFragment(packetPlaintextBytes, flags)
    } else (flags and 9) == 0 &&
        packetPlaintextBytes > wholePacketLimitBytes(targetChunkBytes(targetMs, rate))

    /**
     * Split [remaining] into EQUAL chunks that never exceed [target], lowering the chunk count
     * when the equal share would fall below [MIN_CHUNK_BYTES] (1500 bytes at target 1000 →
     * 2×750, not 1000+500). An unavoidably sub-floor remainder still flows last.
     */
    fun nextChunkBytes(remaining: Int, target: Int): Int {
        require(remaining > 0 && target > 0) { "Invalid chunk request $remaining/$target" }
        if (remaining <= target) return remaining
        // Ceiling division gives the fewest chunks of at most target bytes.
        var parts = (remaining + target - 1) / target
        if (remaining / parts < MIN_CHUNK_BYTES) parts = maxOf(1, remaining / MIN_CHUNK_BYTES)
        // Ceiling again, so the parts cover remaining: 2500 bytes at target 1000 gives 3 parts of
        // 834.
        return (remaining + parts - 1) / parts
    }

    /** Per-fragment overhead as a percentage: 100 * 75 / (fragment + 75). */
    fun overheadPercent(chunkBytes: Int): Double =
        7_500.0 / (chunkBytes + PER_FRAGMENT_OVERHEAD_BYTES)
}
