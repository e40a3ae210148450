package com.example.bluetoothtest

/**
 * Pure machine for the scan stall watchdog. A scan that stays alive but
 * delivers no results is flagged here.
 *
 * [stallMs] of silence flags the scan. The silence a flagged scanner must keep
 * growing before the NEXT restart doubles per unanswered restart (capped at
 * [maxSilenceMs]) and any result resets it — so a scan that stays silent
 * through a restart backs off, and a recovered scan is immediately eligible again.
 *
 * Pure by design: callers wire [onStarted]/[onResult]/[due] to their scan
 * callbacks and a periodic poll, and decide whether to actually restart
 * before calling [onRestarted]. [due] stays true every poll until the caller
 * acts. Timestamps are millis.
 */
class ScanStallWatch(
    private val stallMs: Long = STALL_MS,
    private val maxSilenceMs: Long = MAX_SILENCE_MS,
) {
    /**
     * Before onStarted this is 0, so silence is measured from time 0.
     */
    private var lastHeardMs = 0L
    private var restarts = 0

    /** Scan started at [nowMs]: restarts the silence clock. */
    fun onStarted(nowMs: Long) {
        lastHeardMs = nowMs
    }

    /** Any advertisement from this scanner — proof of life, resets the threshold. */
    fun onResult(nowMs: Long) {
        lastHeardMs = nowMs
        restarts = 0
    }

    /**
     * Clamped so a timestamp earlier than the last one reads as 0 silence, not negative.
     */
    fun silentMs(nowMs: Long): Long = (nowMs - lastHeardMs).coerceAtLeast(0L)

    /** Silence the scanner must accumulate before the next restart is due. */
    fun requiredSilenceMs(): Long {
        var wait = stallMs
        // Doubles once per restart, capped each step, so it cannot overflow. With the defaults:
        // 10000, 20000, 40000, 80000, then 80000.
        repeat(restarts) { wait = minOf(wait * 2, maxSilenceMs) }
        return wait
    }

    fun due(nowMs: Long): Boolean = silentMs(nowMs) >= requiredSilenceMs()

    /** The caller restarted the scan: count it and restart the silence clock. */
    fun onRestarted(nowMs: Long) {
        // Only onResult resets the count, so a restart alone does not clear the backoff.
        restarts += 1
        lastHeardMs = nowMs
    }

    companion object {
        const val STALL_MS = 10_000L
        const val MAX_SILENCE_MS = 80_000L
        /** Poll cadence of the watchdog. */
        const val CHECK_INTERVAL_MS = 2_000L

        /** Canonical stall decision log line. */
        fun line(scanner: String, silentMs: Long, restart: String, startsIn30s: Int): String =
            "scan_stall: scanner=$scanner | silentMs=$silentMs | restart=$restart | startsIn30s=$startsIn30s"
    }
}
