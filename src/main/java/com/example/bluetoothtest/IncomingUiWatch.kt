package com.example.bluetoothtest

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * Measurement line for the incoming UI.
 *
 * After a full-screen-intent post, reports whether the call screen showed up
 * within [waitMs] ("fullscreen") or not ("heads_up_only"). Exactly one report
 * per post.
 */
class IncomingUiWatch(
    private val waitMs: Long = DEFAULT_WAIT_MS,
    private val clock: () -> Long,
    private val schedule: (delayMs: Long, action: () -> Unit) -> Unit,
    private val report: (result: String, waitedMs: Long) -> Unit,
) {
    /**
     * Each scheduled check carries the generation it was posted under. Any later bump makes that
     * check stale.
     */
    private var generation = 0
    /**
     * NONE means no post is awaiting a result.
     */
    private var postedAtMs = NONE

    /** A full-screen intent was posted → condition check starts. */
    fun onFullScreenIntentPosted() {
        postedAtMs = clock()
        // A repeated post restarts the wait, and the earlier pending check no longer matches.
        val mine = ++generation
        schedule(waitMs) { check(mine) }
    }

    /** No incoming call (anymore) → watch expires. */
    fun cancel() {
        postedAtMs = NONE
        // Drops the pending check without any report.
        generation++
    }

    /** The call screen showed up → result fullscreen. */
    fun onCallScreenShown() {
        // With no pending post, as after a check or cancel, nothing is reported. This keeps one
        // report per post.
        if (postedAtMs == NONE) return
        val waited = clock() - postedAtMs
        postedAtMs = NONE
        generation++ // invalidates the pending check
        report("fullscreen", waited)
    }

    internal fun check(forGeneration: Int) {
        // Stale or already-resolved checks return silently.
        if (forGeneration != generation || postedAtMs == NONE) return
        val waited = clock() - postedAtMs
        postedAtMs = NONE
        report("heads_up_only", waited)
    }

    companion object {
        /** Result window. */
        const val DEFAULT_WAIT_MS = 4_000L
        private const val NONE = Long.MIN_VALUE

        /**
         * Shared instance: schedules on the main looper, records the result
         * with [BackgroundReliability] and logs the line (prefixed with
         * BENCHMARK in debug builds).
         */
        val shared: IncomingUiWatch by lazy {
            // Delayed checks run on the main thread.
            val handler = Handler(Looper.getMainLooper())
            IncomingUiWatch(
                clock = { SystemClock.elapsedRealtime() },
                schedule = { delayMs, action -> handler.postDelayed({ action() }, delayMs) },
                report = { result, waited ->
                    BackgroundReliability.recordIncomingUi(result == "heads_up_only")
                    try {
                        // A failing log call must not break reporting; the result is already
                        // recorded above.
                        Log.i(
                            "BluetoothVideo",
                            "${if (BuildConfig.DEBUG) "BENCHMARK " else ""}${line(result, waited)}"
                        )
                    } catch (e: RuntimeException) {
                        // logging failures are ignored
                    }
                },
            )
        }

        /** Deterministic line format for incoming_ui. */
        fun line(result: String, waitedMs: Long): String =
            "incoming_ui: result=$result | waitedMs=$waitedMs"
    }
}
