package com.example.bluetoothtest

/**
 * Fleet starvation detector: reports when the windowed drain rate falls below
 * [thresholdKbps] while a backlog is waiting. Dedup of repeated reports is the
 * caller's job.
 *
 * Clocks are passed in, not read, so the whole trip is testable without a fleet.
 */
internal class RelayChildStarvation(
    private val windowNs: Long = WINDOW_NS,
    private val thresholdKbps: Int = THRESHOLD_KBPS,
) {
    /** (nanos, cumulative delivered bytes), oldest first, [windowNs] wide once warm. */
    private val samples = ArrayDeque<Pair<Long, Long>>()

    /**
     * Feed one heartbeat tick. Returns the windowed drain rate in kbps when the
     * fleet is in starvation, null whenever it is not -- including while the window
     * is still warming up.
     */
    @Synchronized
    fun onTick(
        nowNs: Long,
        deliveredBytes: Long,
        backlogAgeMs: Long,
    ): Int? {
        if (backlogAgeMs <= 0L) {
            // An empty queue is not starvation and must not build a window later.
            samples.clear()
            return null
        }
        samples.addLast(nowNs to deliveredBytes)
        // Shed samples that a newer sample already covers, so the rate spans the window.
        while (samples.size >= 2 && nowNs - samples[1].first >= windowNs) samples.removeFirst()
        val (firstNs, firstBytes) = samples.first()
        val spanNs = nowNs - firstNs
        // Still warming up: the samples do not yet span a full window.
        if (spanNs < windowNs) return null
        // Bytes times 8 over milliseconds gives kbps. For example, 5000 bytes over 2 s gives 20
        // kbps, which is below 50 and so is reported.
        val kbps = ((deliveredBytes - firstBytes) * 8L * 1_000_000L / spanNs).toInt()
        return kbps.takeIf { it < thresholdKbps }
    }

    /** Forget everything. */
    @Synchronized
    fun reset() = samples.clear()

    companion object {
        const val THRESHOLD_KBPS = 50
        const val WINDOW_NS = 2_000_000_000L
    }
}
