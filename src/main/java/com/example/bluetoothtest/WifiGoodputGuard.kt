package com.example.bluetoothtest

/**
 * Judges delivered throughput in fixed windows while media is offered and
 * asks for a fall-back after [windowsToFallBack] low windows in a row.
 */
class WifiGoodputGuard(
    private val windowMs: Long = WifiAttemptLimits.GOODPUT_WINDOW_MS,
    private val windowsToFallBack: Int = WifiAttemptLimits.GOODPUT_LOW_WINDOWS,
) {
    enum class Verdict { OK, LOW, FALL_BACK }

    private var windowStartMs = -1L
    private var windowStartBytes = 0L
    private var mediaOfferedInWindow = false
    private var lowWindows = 0

    // Last judged window.
    private var lastWindowKbpsValue = 0L
    /**
     * Counts judged windows with and without a media offer; only reset() clears it.
     */
    private var completedWindowCount = 0
    private var lastWindowOfferedValue = false

    val lowWindowCount: Int get() = lowWindows

    val completedWindows: Int get() = completedWindowCount

    val lastWindowKbps: Long get() = lastWindowKbpsValue

    /** Whether the last judged window carried a media offer. */
    val lastWindowOffered: Boolean get() = lastWindowOfferedValue

    /**
     * @param requestedKbps the rate to hold; ≤ 0 resets the guard.
     */
    fun onSample(
        nowMs: Long,
        deliveredBytes: Long,
        mediaOffered: Boolean,
        requestedKbps: Int,
    ): Verdict {
        // A non-positive request clears everything, including the completed-window count.
        if (requestedKbps <= 0) {
            reset()
            return Verdict.OK
        }
        // The first sample only anchors a window; it is never judged.
        if (windowStartMs < 0) {
            windowStartMs = nowMs
            windowStartBytes = deliveredBytes
            mediaOfferedInWindow = mediaOffered
            lowWindows = 0
            lastWindowKbpsValue = 0
            return Verdict.OK
        }
        // Latched: a window must not dodge judgement because the flag
        // flickered between samples.
        mediaOfferedInWindow = mediaOfferedInWindow || mediaOffered
        val elapsedMs = nowMs - windowStartMs
        // A window closes at the first sample at or after windowMs, so it may run longer; the rate
        // uses the real elapsed time. Example: 1,000,000 bytes over 5,000 ms gives 8 × 1,000,000 /
        // 5,000 = 1,600 kbps.
        if (elapsedMs < windowMs) return Verdict.OK
        lastWindowKbpsValue = kbpsFor(deliveredBytes - windowStartBytes, elapsedMs)
        val offered = mediaOfferedInWindow
        completedWindowCount++
        lastWindowOfferedValue = offered
        // The closing sample opens the next window, so no bytes are counted twice or dropped.
        windowStartMs = nowMs
        windowStartBytes = deliveredBytes
        // This sample's offer flag was already folded into the closed window.
        mediaOfferedInWindow = false
        if (!offered) {
            // No media was offered: a quiet window is not evidence either
            // way.
            lowWindows = 0
            return Verdict.OK
        }
        if (lastWindowKbpsValue >= requestedKbps) {
            lowWindows = 0
            return Verdict.OK
        }
        // With the default of 3, the third low window in a row returns FALL_BACK. The count then
        // restarts, so the next one is LOW again.
        lowWindows++
        if (lowWindows >= windowsToFallBack) {
            lowWindows = 0
            return Verdict.FALL_BACK
        }
        return Verdict.LOW
    }

    /** Clean state: the next verdict starts at zero. */
    fun reset() {
        windowStartMs = -1L
        windowStartBytes = 0L
        mediaOfferedInWindow = false
        lowWindows = 0
        lastWindowKbpsValue = 0
        completedWindowCount = 0
        lastWindowOfferedValue = false
    }
}
