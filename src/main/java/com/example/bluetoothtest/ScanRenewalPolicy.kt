package com.example.bluetoothtest

/**
 * Pure windows and intervals for proactive scan renewal.
 *
 * [STOP_GAP_MS] is the pause between stopping and restarting the scanners.
 */
object ScanRenewalPolicy {
    const val STOP_GAP_MS = 1_000L

    /**
     * Same sdk 34 split as intervalMs. The values equal ANDROID14_WINDOW_MS and
     * ANDROID10_13_WINDOW_MS.
     */
    fun windowMs(sdk: Int): Long = if (sdk >= 34) 600_000L else 1_800_000L

    /**
     * When legacy is true it wins over the sdk level.
     */
    fun intervalMs(sdk: Int, legacy: Boolean = ScanSwitches.renewalLegacy): Long = when {
        legacy -> LEGACY_INTERVAL_MS
        sdk >= 34 -> ANDROID14_INTERVAL_MS
        else -> ANDROID10_13_INTERVAL_MS
    }

    /**
     * Legacy per-age restart decision. Returns false whenever the app-wide
     * renewal layer ([appWideRenewal]) is active; otherwise a restart is due
     * once [ageMs] reaches [intervalMs] and the gate has a slot.
     */
    fun ageRestartDue(
        ageMs: Long,
        intervalMs: Long,
        gateHasSlot: Boolean,
        appWideRenewal: Boolean,
    ): Boolean = !appWideRenewal && ageMs >= intervalMs && gateHasSlot

    /**
     * Each interval sits inside its window: 8 of 10 minutes, and 25 of 30 minutes.
     */
    const val ANDROID14_INTERVAL_MS = 8 * 60_000L

    const val ANDROID14_WINDOW_MS = 10 * 60_000L

    const val ANDROID10_13_INTERVAL_MS = 25 * 60_000L

    const val ANDROID10_13_WINDOW_MS = 30 * 60_000L

    const val LEGACY_INTERVAL_MS = 20 * 60_000L
}
