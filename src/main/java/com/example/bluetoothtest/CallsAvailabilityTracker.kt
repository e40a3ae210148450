package com.example.bluetoothtest

import android.os.SystemClock
import android.util.Log
import kotlin.ranges.coerceAtLeast
import kotlin.text.contains

/**
 * The calls subsystem's availability state.
 *
 * Availability is both substates and a derived [reason]: push faults
 * ([failed], [starting], [available]) and a stall deadline ([reason] reads the clock
 * on demand, so the UI must poll [msUntilStalled] for it to surface).
 */
internal class CallsAvailabilityTracker(private val nowMs: () -> Long = SystemClock::elapsedRealtime) {
    /**
     * Non-null only between starting() and the next available() or failed(). It is the stall
     * clock's start.
     */
    private var startingSinceMs: Long? = null
    /**
     * Latched until the next starting() or available(). Each setter clears the other field, so a
     * fault and a start are never both set.
     */
    private var fault: CallsUnavailableReason? = null

    @Synchronized fun starting() {
        // A retry restarts the stall clock and drops any earlier fault, so it is judged afresh.
        startingSinceMs = nowMs()
        fault = null
    }

    @Synchronized fun available() {
        startingSinceMs = null
        fault = null
    }

    @Synchronized fun failed(reason: CallsUnavailableReason) {
        // With no start recorded, msUntilStalled returns null and reason reports the fault.
        startingSinceMs = null
        fault = reason
    }

    /**
     * How long until the current start should stall (never below zero), or null when
     * no start is in progress.
     */
    @Synchronized fun msUntilStalled(stallMs: Long): Long? =
        startingSinceMs?.let { (it + stallMs - nowMs()).coerceAtLeast(0L) }

    /**
     * Why calls are unavailable, or null. Only answers while calls are enabled and
     * reachable: a latched fault first, then a start that has run past [stallMs].
     */
    @Synchronized fun reason(
        enabled: Boolean,
        reachable: Boolean,
        starting: Boolean,
        stallMs: Long,
    ): CallsUnavailableReason? {
        if (!enabled || !reachable) return null
        fault?.let { return it }
        // The caller's starting flag and the recorded time must agree. Example: started at 1000
        // with stallMs 5000 reads STALLED from 6000 on.
        return startingSinceMs?.let { since ->
            CallsUnavailableReason.STALLED.takeIf { starting && nowMs() - since >= stallMs }
        }
    }

    companion object {
        /** How long after a call end notification it may still explain a listen stall. */
        const val CALL_END_WINDOW_MS = 60_000L

        private const val PEER_STOPPED = "peer stopped responding"

        /** The last call end notification and when it arrived, read by [noteListenStalled]. */
        @Volatile private var lastEndAtMs = 0L
        @Volatile private var lastEndMessage: String? = null

        fun noteCallEnded(message: String) {
            lastEndMessage = message
            // Same clock as noteListenStalled, not the injected nowMs, so the two timestamps
            // compare.
            lastEndAtMs = SystemClock.elapsedRealtime()
        }

        fun noteListenStalled(role: String) {
            // Only measured with the switch on, and only for the private call.
            if (!CocAvailabilitySwitches.callsUnavailableStatus || role != "private-call") return
            val now = SystemClock.elapsedRealtime()
            if (!localStackEnd(lastEndMessage, lastEndAtMs, now)) return
            // Consume: one log per end notification, not one per stall inside the window.
            lastEndMessage = null
            Log.w(
                "BluetoothVideo",
                (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                    "call_end_cause: call_end_cause=local_stack | was=peer_stopped_responding" +
                    " | sinceEndMs=${now - lastEndAtMs}" +
                    " | detail=Bluetooth on this phone stopped responding",
            )
        }

        /**
         * The pure half: does this end notification say this device's stack stopped
         * responding, and did it happen within [CALL_END_WINDOW_MS] of [nowMs]?
         *
         * Matched on the phrase, ignoring case.
         */
        fun localStackEnd(lastEnd: String?, lastEndAtMs: Long, nowMs: Long): Boolean {
            val message = lastEnd ?: return false
            if (!message.contains(PEER_STOPPED, ignoreCase = true)) return false
            val sinceMs = nowMs - lastEndAtMs
            // The window is inclusive: 60,000 ms after the end still matches, 60,001 does not. A
            // negative gap, with the end stamped after now, never matches.
            return sinceMs in 0..CALL_END_WINDOW_MS
        }
    }
}
