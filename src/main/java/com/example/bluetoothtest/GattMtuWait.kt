package com.example.bluetoothtest

/**
 * Decides, each time it is polled, whether a pending MTU request should keep waiting, send a probe,
 * or be given up.
 *
 * Without the probe (disabled or unavailable) this is a fixed wait of [legacyTimeoutMs]. With it, a
 * request that sees no platform callback by [probeAfterMs] gets one probe; once the platform has
 * answered, the MTU callback may take up to [queuedBudgetMs].
 */
class GattMtuWait(
    private val probeEnabled: Boolean,
    private val probeAfterMs: Long = PROBE_AFTER_MS,
    private val probeReplyMs: Long = PROBE_REPLY_MS,
    private val legacyTimeoutMs: Long = LEGACY_TIMEOUT_MS,
    private val queuedBudgetMs: Long = QUEUED_BUDGET_MS
) {
    enum class Verdict {
        /** Nothing to do yet. */
        WAIT,

        /** No platform callback after [PROBE_AFTER_MS]: send the probe (once). */
        SEND_PROBE,

        /** Probe disabled or unavailable, and [LEGACY_TIMEOUT_MS] passed without the MTU callback. */
        FAIL_FIXED_TIMEOUT,

        /** No platform callback by the legacy timeout, and any probe sent has had its reply time. */
        FAIL_DROPPED,

        /** The platform answered, but the MTU callback did not arrive within the queued budget. */
        FAIL_QUEUED_TOO_LONG
    }

    /**
     * poll and the callbacks may run on different threads. Each field is visible on its own, but
     * the fields are not updated together.
     */
    @Volatile
    private var requestedAtMs = NONE

    @Volatile
    private var finished = false

    @Volatile
    private var probeSentAtMs = NONE

    /** Time of the first platform callback after the request. */
    @Volatile
    private var aliveAtMs = NONE

    @Volatile
    private var probeUnavailable = false

    /** The platform has called back since the request. */
    val platformAlive: Boolean get() = aliveAtMs != NONE

    val probeSent: Boolean get() = probeSentAtMs != NONE

    /** Starts a new wait at [nowMs] and clears all earlier state. */
    fun onRequested(nowMs: Long) {
        requestedAtMs = nowMs
        probeSentAtMs = NONE
        aliveAtMs = NONE
        probeUnavailable = false
        finished = false
    }

    /** The MTU callback fired; the wait is over. */
    fun onMtuCallback() {
        finished = true
    }

    /** Only the first probe time is kept. */
    fun onProbeSent(nowMs: Long) {
        if (probeSentAtMs == NONE) probeSentAtMs = nowMs
    }

    /** No probe can be sent; fall back to the fixed wait. */
    fun onProbeUnavailable() {
        probeUnavailable = true
    }

    /** Only the first platform callback after a request is stored. */
    fun onPlatformCallback(nowMs: Long) {
        // A callback before any request, or a repeat callback, is ignored, so aliveAtMs keeps the
        // first one.
        if (requestedAtMs == NONE || aliveAtMs != NONE) return
        aliveAtMs = nowMs
    }

    /**
     * @param nowMs the same clock [onRequested] was given.
     */
    fun poll(nowMs: Long): Verdict {
        val requested = requestedAtMs
        // Before onRequested or after the MTU callback, this always answers WAIT, so a finished
        // wait never fails.
        if (requested == NONE || finished) return Verdict.WAIT
        val elapsed = nowMs - requested

        if (!probeEnabled || probeUnavailable) {
            return if (elapsed >= legacyTimeoutMs) Verdict.FAIL_FIXED_TIMEOUT else Verdict.WAIT
        }

        // Once the platform has answered, the probe no longer matters. The budget counts from the
        // request, not from the callback: 8_000 ms with the defaults.
        if (aliveAtMs != NONE) {
            return if (elapsed >= queuedBudgetMs) Verdict.FAIL_QUEUED_TOO_LONG else Verdict.WAIT
        }

        val probeAt = probeSentAtMs
        if (probeAt == NONE) {
            return when {
                // This is checked before the probe threshold, so a first poll made after the
                // legacy timeout fails without sending a probe.
                elapsed >= legacyTimeoutMs -> Verdict.FAIL_DROPPED
                elapsed >= probeAfterMs -> Verdict.SEND_PROBE
                else -> Verdict.WAIT
            }
        }
        // Both bounds must pass. With the defaults, a probe sent at 750 fails at 3_000, while a
        // probe sent at 2_500 pushes the failure to 3_500.
        val unanswered = nowMs - probeAt >= probeReplyMs && elapsed >= legacyTimeoutMs
        return if (unanswered) Verdict.FAIL_DROPPED else Verdict.WAIT
    }

    companion object {
        /** Fixed wait for the MTU callback when no probe is used. */
        const val LEGACY_TIMEOUT_MS = 3_000L

        /** Wait without a platform callback before the probe is sent. */
        const val PROBE_AFTER_MS = 750L

        /** Minimum time after the probe before an unanswered link counts as dropped. */
        const val PROBE_REPLY_MS = 1_000L

        /** How long the MTU callback may take once the platform has answered. */
        const val QUEUED_BUDGET_MS = 8_000L

        /** Marks an unset timestamp. */
        private const val NONE = Long.MIN_VALUE
    }
}
