/*
 * Records the timing of each GATT write attempt and now and then sends a one-line summary to the
 * report callback. record splits an attempt's timestamps into api, callback-after-api,
 * await-wakeup and total intervals through gattWriteIntervals. Each interval that is present goes
 * to its own RollingLatencyStats, and record also increments cumulative counters. The counters
 * never reset, while the percentile sections come from snapshots of each rolling window.
 */
package com.example.bluetoothtest

import java.util.Locale

internal class GattWriteTiming(private val report: (String) -> Unit) {
    private val api = RollingLatencyStats()
    private val callbackAfterApi = RollingLatencyStats()
    private val wakeup = RollingLatencyStats()
    private val total = RollingLatencyStats()
    private var attempts = 0L
    private var attemptBytes = 0L
    private var rejected = 0L
    private var timedOut = 0L
    private var failed = 0L
    private var missingCallback = 0L
    private var callbackDuringApi = 0L
    private var lastReportNs: Long? = null

    fun record(bytes: Int, startedNs: Long, apiReturnedNs: Long?, callbackNs: Long?, finishedNs: Long, outcome: String) {
        val intervals = gattWriteIntervals(startedNs, apiReturnedNs, callbackNs, finishedNs)
        attempts++
        attemptBytes += bytes
        // outcome is matched against the literal strings "rejected", "timeout" and "success";
        // every outcome other than "success", including the first two, also counts as failed.
        if (outcome == "rejected") rejected++
        if (outcome == "timeout") timedOut++
        if (outcome != "success") failed++
        if (intervals.callbackAfterApiNs == null) missingCallback++
        if (intervals.callbackDuringApi) callbackDuringApi++
        intervals.apiNs?.let(api::recordNanos)
        // A missing or out-of-window timestamp leaves that interval's stats untouched, so sample
        // counts can differ between sections; missingCallback also rises when only the API return
        // time is missing.
        intervals.callbackAfterApiNs?.let(callbackAfterApi::recordNanos)
        intervals.wakeupNs?.let(wakeup::recordNanos)
        total.recordNanos(intervals.totalNs)
        // Report at most once every five seconds.
        val last = lastReportNs ?: startedNs.also { lastReportNs = it }
        if (finishedNs - last < 5_000_000_000L) return
        lastReportNs = finishedNs
        report("BENCHMARK GATT write timing: attempts=$attempts attemptValueBytes=$attemptBytes rejected=$rejected timedOut=$timedOut failed=$failed missingCallback=$missingCallback callbackDuringApi=$callbackDuringApi | ${listOf(recordTiming("api", api), recordTiming("callback-after-api", callbackAfterApi), recordTiming("await-wakeup", wakeup), recordTiming("total", total)).joinToString(" | ")}")
    }

    private fun recordTiming(name: String, stats: RollingLatencyStats): String {
        val snapshot = stats.snapshot()
        // A section with no samples is reported as UNMEASURED instead of being formatted as
        // percentiles.
        if (snapshot.samples == 0) return "$name UNMEASURED (0 samples)"
        return String.format(Locale.ROOT, "%s p50/p95/max %.3f/%.3f/%.3f ms (%d rolling samples)",
            name, snapshot.p50Ms, snapshot.p95Ms, snapshot.maxMs, snapshot.samples)
    }
}

/**
 * Example: started 0, returned 2 ms, callback 5 ms and finished 6 ms give api 2,
 * callback-after-api 3, wakeup 1 and total 6; a callback at 1 ms instead gives callback-after-api
 * 0, wakeup 4 and callbackDuringApi true.
 */
internal fun gattWriteIntervals(startedNs: Long, apiReturnedNs: Long?, callbackNs: Long?, finishedNs: Long): GattWriteIntervals {
    // Timestamps outside the attempt's own start..finish window are ignored.
    fun monotonic(value: Long?) = value?.takeIf { startedNs <= it && it <= finishedNs }
    val returned = monotonic(apiReturnedNs)
    val callback = monotonic(callbackNs)
    return GattWriteIntervals(
        apiNs = returned?.minus(startedNs),
        callbackAfterApiNs = if (returned != null && callback != null) (callback - returned).coerceAtLeast(0L) else null,
        wakeupNs = if (returned != null && callback != null) finishedNs - maxOf(returned, callback) else null,
        totalNs = finishedNs - startedNs,
        callbackDuringApi = returned != null && callback != null && callback < returned)
}
