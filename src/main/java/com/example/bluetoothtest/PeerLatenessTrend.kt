package com.example.bluetoothtest

/**
 * Decides when a playing viewer sends an aggregated late report: once
 * lateness is sustained, not for every jitter sample. Pure state machine —
 * the owner passes each LinkCapacityReport and a monotonic timestamp.
 *
 * A report is sent when the report marks the link late, or when the added
 * delay rises by at least [DELAY_RISE_MS] on [SUSTAINED_RISES] consecutive
 * samples. A gap longer than [RISE_WINDOW_NS] between samples resets the
 * rise count.
 */
class PeerLatenessTrend {
    private var lastAddedDelayMs = 0
    private var rises = 0
    /**
     * Long.MIN_VALUE means no sample yet, so the first report never triggers the gap reset.
     */
    private var lastReportNs = Long.MIN_VALUE

    fun onReport(report: LinkCapacityReport, nowNs: Long = System.nanoTime()): Boolean {
        if (lastReportNs != Long.MIN_VALUE && nowNs - lastReportNs > RISE_WINDOW_NS) rises = 0
        lastReportNs = nowNs
        // With delays 0, 120 and 250 ms inside 3 s, rises goes 0, 1, 2, and the third report
        // returns true even without linkLate. A rise under 100 ms resets the count.
        val rose = report.addedDelayMs - lastAddedDelayMs >= DELAY_RISE_MS
        lastAddedDelayMs = report.addedDelayMs
        rises = if (rose) rises + 1 else 0
        return report.linkLate || rises >= SUSTAINED_RISES
    }

    companion object {
        const val DELAY_RISE_MS = 100
        const val SUSTAINED_RISES = 2
        const val RISE_WINDOW_NS = 3_000_000_000L
        const val LATE_HOLD_NS = 1_500_000_000L
    }
}
