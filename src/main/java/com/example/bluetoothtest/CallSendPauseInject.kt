/*
 * Reads send-pause windows from a launch string extra, but only in debug builds, and keeps them in
 * a volatile list for other threads to read. newSchedule returns null until readLaunchExtras has
 * armed at least one window. Each Schedule starts its clock at the first onMediaWritten call.
 * holdNs then tells the sender how long to wait to reach the end of the window that the current
 * time falls in.
 */
package com.example.bluetoothtest

import android.content.Intent
import android.util.Log

/** Debug-only injector of send pauses into the call media path, armed from a launch extra. */
object CallSendPauseInject {
    data class Window(
        val afterMs: Long,
        val durationMs: Long,
    )

    const val EXTRA = "test_call_inject_send_pause"
    const val MAX_DURATION_MS = 5_000L
    const val MAX_WINDOWS = 4
    private const val NANOS_PER_MS = 1_000_000L

    @Volatile
    var windows: List<Window> = emptyList()
        private set

    fun readLaunchExtras(intent: Intent) {
        windows = if (BuildConfig.DEBUG) parse(intent.getStringExtra(EXTRA)) else emptyList()
        if (BuildConfig.DEBUG && windows.isNotEmpty()) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK call_inject: kind=send_pause | armed=${windows.joinToString(",") {
                    "${it.afterMs}:${it.durationMs}"
                }}",
            )
        }
    }

    /**
     * Entries are comma-separated "afterMs:durationMs" pairs. Malformed entries, negative starts
     * and non-positive durations are dropped, and each duration is capped at MAX_DURATION_MS. Only
     * the MAX_WINDOWS earliest windows are kept, so "3000:9000,500:200" becomes (500,200) then
     * (3000,5000).
     */
    fun parse(value: String?): List<Window> =
        value
            .orEmpty()
            .split(',')
            .mapNotNull { raw ->
                val parts = raw.trim().split(':')
                val afterMs = parts.getOrNull(0)?.toLongOrNull()
                val durationMs = parts.getOrNull(1)?.toLongOrNull()
                if (parts.size != 2 || afterMs == null || durationMs == null || afterMs < 0 || durationMs <= 0) {
                    null
                } else {
                    Window(afterMs, minOf(durationMs, MAX_DURATION_MS))
                }
            }.sortedBy { it.afterMs }
            .take(MAX_WINDOWS)

    fun newSchedule(log: (String) -> Unit): Schedule? = windows.takeIf { it.isNotEmpty() }?.let { Schedule(it, log) }

    class Schedule(
        private val windows: List<Window>,
        private val log: (String) -> Unit,
    ) {
        private var anchored = false
        private var firstMediaNs = 0L
        private var loggedIndex = -1

        fun onMediaWritten(nowNs: Long) {
            if (!anchored) {
                anchored = true
                firstMediaNs = nowNs
            }
        }

        /**
         * Returns 0 before the anchor is set and whenever the time falls outside every window.
         * Inside a window it returns the nanoseconds left until that window ends, at least 1. For
         * example, a window at 500 ms lasting 200 ms, checked 600 ms after the anchor, gives 100
         * ms. Each window is logged once, the first time its index rises above any index logged
         * before.
         */
        fun holdNs(nowNs: Long): Long {
            if (!anchored) return 0L
            val elapsedMs = (nowNs - firstMediaNs) / NANOS_PER_MS
            val index = windows.indexOfFirst { elapsedMs >= it.afterMs && elapsedMs < it.afterMs + it.durationMs }
            if (index < 0) return 0L
            val window = windows[index]
            if (index > loggedIndex) {
                loggedIndex = index
                log(
                    "BENCHMARK call_inject: kind=send_pause | afterMs=${window.afterMs} | " +
                        "durationMs=${window.durationMs} | index=$index",
                )
            }
            return (
                firstMediaNs + (window.afterMs + window.durationMs) * NANOS_PER_MS - nowNs
            ).coerceAtLeast(1L)
        }
    }
}
