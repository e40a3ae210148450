package com.example.bluetoothtest

/** Minimum spacing between on-time reports: 2 s. */
const val ON_TIME_REPORT_INTERVAL_NS = 2_000_000_000L

/**
 * Whether a newly measured drain rate differs enough from the pushed one to
 * matter. When both rates are positive, changes below 5% count as noise;
 * otherwise any difference counts.
 */
fun sustainedDrainChanged(pushedKbps: Int, newKbps: Int): Boolean = when {
    // Multiplying the difference by 20 tests for at least 5% without division, and the Long keeps
    // it from overflowing Int. For pushed 1000, a new rate of 1049 gives 980 (noise), while 1050
    // gives 1000 and counts as changed.
    pushedKbps > 0 && newKbps > 0 -> kotlin.math.abs(newKbps - pushedKbps) * 20L >= pushedKbps
    else -> pushedKbps != newKbps
}

/**
 * The benchmark line for a pacer seed raise that the backlog guard refused,
 * carrying the backlog, write-blocked, held and shed figures behind the refusal.
 */
fun DrainGuardBlock.benchmarkLine(role: String, peer: String, seedKbps: Int): String =
    "BENCHMARK pacer_seed_raise_blocked: role=$role | peer=$peer | seedKbps=$seedKbps | " +
        "backlogMs=$backlogMs | previousBacklogMs=$previousBacklogMs | " +
        "writeBlockedPct=$writeBlockedPercent | heldPct=$heldPercent | shed=$shed"

/**
 * Whether an on-time report is due: reporting is enabled, no trains were
 * measured, the link is not tight, media arrived, and at least
 * [ON_TIME_REPORT_INTERVAL_NS] has passed since the last report.
 */
fun onTimeReportDue(
    enabled: Boolean,
    trainsMeasured: Long,
    tight: Boolean,
    mediaArrived: Boolean,
    sinceLastReportNs: Long,
): Boolean =
    enabled && trainsMeasured == 0L && !tight && mediaArrived &&
        sinceLastReportNs >= ON_TIME_REPORT_INTERVAL_NS
