package com.example.bluetoothtest

import android.os.Build

/**
 * Scan-starvation detector: notices when a running scan stops delivering results.
 *
 * All state changes are `@Synchronized`. After a `requested` or `logged_only` verdict the silence
 * reference moves to that verdict and the threshold doubles, up to [maxBackoffMs]; a result
 * resets the threshold to [staleMs].
 */
class ScanHealth(
    private val staleMs: Long = DEFAULT_STALE_MS,
    private val maxBackoffMs: Long = MAX_BACKOFF_MS,
    private val expectWindowMs: Long = EXPECT_WINDOW_MS,
) {
    companion object {
        /** Default silence threshold before a scan is considered stale. */
        const val DEFAULT_STALE_MS = 120_000L
        /** Interval between health checks. */
        const val CHECK_INTERVAL_MS = 30_000L
        /** Cap for the doubling threshold. */
        const val MAX_BACKOFF_MS = 600_000L
        /** How recently a result must have arrived for a peer to be expected. */
        const val EXPECT_WINDOW_MS = 3_600_000L

        /** Sentinel meaning "never". */
        private const val NONE = Long.MIN_VALUE

        /** Vendors whose stock Android is known to throttle background BLE scans. */
        val AGGRESSIVE_MANUFACTURERS = setOf(
            "xiaomi", "redmi", "poco", "vivo", "iqoo", "oppo", "realme",
            "oneplus", "huawei", "honor", "tecno", "infinix", "itel", "transsion"
        )

        /**
         * Trim and lowercase make the match ignore case and padding, so "Xiaomi " matches
         * "xiaomi".
         */
        fun oemAggressive(manufacturer: String): Boolean =
            manufacturer.trim().lowercase() in AGGRESSIVE_MANUFACTURERS

        /** The device manufacturer, or empty when unavailable. */
        fun manufacturerNow(): String = Build.MANUFACTURER ?: ""

        /** Ordered suspect classification for a stale scan; the first matching cause wins. */
        fun classify(inputs: ScanHealthInputs): ScanSuspect = when {
            // Order sets priority. Location off outranks doze, which outranks quota, and so on.
            inputs.blockedReason == "location_off" -> ScanSuspect.LOCATION_OFF
            inputs.deviceIdle -> ScanSuspect.DOZE
            inputs.quotaWindowFull -> ScanSuspect.QUOTA_SILENT
            inputs.scanAgeMs >= ScanRenewalPolicy.windowMs(inputs.sdk) -> ScanSuspect.TIMEOUT_WINDOW
            // Screen on is checked only after the external causes, so a screen-on scan never
            // reports OEM_PAUSE or BACKGROUND.
            inputs.screenOn -> ScanSuspect.NONE
            inputs.oemAggressive -> ScanSuspect.OEM_PAUSE
            else -> ScanSuspect.BACKGROUND
        }

        /** Structured starvation line (grep token `scan_stale:`). */
        fun line(inputs: ScanHealthInputs, d: ScanHealthDecision.Stale): String =
            "scan_stale: suspected=${d.suspect.label}" +
                " | silentMs=${d.silentMs} | thresholdMs=${d.thresholdMs}" +
                " | scanAgeMs=${inputs.scanAgeMs} | screenOn=${inputs.screenOn} | idle=${inputs.deviceIdle}" +
                " | sdk=${inputs.sdk} | location=${inputs.blockedReason ?: "ok"}" +
                " | peerExpected=${inputs.peerExpected} | action=${d.action}"
    }

    // All timestamps are `nowMs` values from the caller (never read from a clock here) so the
    // class runs under fake time in tests.

    /** Time of the last scan result. */
    private var lastResultMs = NONE

    /** Time the scan was last (re)started. */
    private var lastStartMs = NONE

    /** Time of the last [evaluate] that recorded a `requested` or `logged_only` verdict.
     *  Cleared by a result. */
    private var lastVerdictMs = NONE

    /** Current silence threshold; doubles after each recorded verdict. */
    private var thresholdMs = staleMs

    /** Current doubling threshold in ms. */
    val currentThresholdMs: Long get() = thresholdMs

    /** A scan result arrived: snap the threshold back to base. */
    @Synchronized
    fun onResult(nowMs: Long) {
        // A result ends the episode. The next silence is measured from this result against the
        // base threshold.
        lastResultMs = nowMs
        thresholdMs = staleMs
        lastVerdictMs = NONE
    }

    /** A scan started: silence is measured from now at the latest. Does not touch [thresholdMs]. */
    @Synchronized
    fun onScanStart(nowMs: Long) {
        // Restarts keep the backed-off threshold, so a requested restart that brings no results
        // keeps doubling.
        lastStartMs = nowMs
    }

    /** Forget all history. */
    @Synchronized
    fun reset() {
        lastResultMs = NONE
        lastStartMs = NONE
        lastVerdictMs = NONE
        thresholdMs = staleMs
    }

    /** True when a result arrived within [expectWindowMs] before [nowMs]. */
    @Synchronized
    fun sawPeerRecently(nowMs: Long): Boolean =
        lastResultMs != NONE && nowMs - lastResultMs <= expectWindowMs

    /**
     * Evaluate one check's [inputs]; see [ScanHealthDecision] for the verdict contract.
     * Deferred verdicts are returned without recording anything; other stale verdicts move the
     * silence reference to now and double the threshold.
     */
    @Synchronized
    fun evaluate(inputs: ScanHealthInputs): ScanHealthDecision {
        if (!inputs.scanning) return ScanHealthDecision.Waiting("not_scanning")
        // NONE is Long.MIN_VALUE, so it only wins the max when all three timestamps are unset.
        val reference = maxOf(lastResultMs, maxOf(lastStartMs, lastVerdictMs))
        if (reference == NONE) return ScanHealthDecision.Waiting("no_reference")
        // This runs only after the NONE check, because subtracting from Long.MIN_VALUE would
        // overflow.
        val silentMs = inputs.nowMs - reference
        // With defaults, after one recorded verdict the next stale verdict needs 240_000 ms of
        // silence since that verdict.
        if (silentMs < thresholdMs) return ScanHealthDecision.Healthy
        // This returns before classification, so nothing is recorded and the threshold keeps its
        // value.
        if (!inputs.peerExpected) return ScanHealthDecision.Waiting("no_peer_expected")

        val suspect = classify(inputs)
        // A pending renewal defers even when restarts are disabled. Quota is consulted only when a
        // restart would be requested.
        val action = when {
            inputs.renewalPending -> "deferred_renewal"
            !inputs.restartEnabled -> "logged_only"
            !inputs.gateHasSlot -> "deferred_quota"
            else -> "requested"
        }
        // Deferred verdicts leave the episode and threshold untouched so they are reported again.
        if (action == "deferred_renewal" || action == "deferred_quota") {
            return ScanHealthDecision.Stale(suspect, silentMs, thresholdMs, action)
        }

        lastVerdictMs = inputs.nowMs
        val decision = ScanHealthDecision.Stale(suspect, silentMs, thresholdMs, action)
        // Back off after building the verdict so it reports the threshold that actually elapsed.
        thresholdMs = (thresholdMs * 2).coerceAtMost(maxBackoffMs)
        return decision
    }
}
