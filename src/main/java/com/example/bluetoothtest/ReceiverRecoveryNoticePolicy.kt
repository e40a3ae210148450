package com.example.bluetoothtest

class ReceiverRecoveryNoticePolicy(private val holdMs: () -> Long = { 0L }) {
    private var recoveryStartedAtMs: Long? = null
    /** True while a recovery is in progress. */
    private var active = false
    /** Instant at which the cover held after an ended outage is released. */
    private var releaseAtMs: Long? = null
    // Only a repeat outage holds the cover after it ends.
    private var repeating = false

    val recovering
        get() = active

    fun update(recovering: Boolean, nowMs: Long) {
        if (recovering) {
            if (active) return
            // An outage returning while the cover is still held continues the previous one.
            val mergeable =
                releaseAtMs != null && nowMs < releaseAtMs!! && recoveryStartedAtMs != null
            if (!mergeable) {
                // A repeat needs a hold configured and a prior release no more than
                // REPEAT_WITHIN_MS before this outage.
                repeating = holdMs() > 0 && releaseAtMs?.let { nowMs - it <= REPEAT_WITHIN_MS } == true
                recoveryStartedAtMs = nowMs
            }
            active = true
            releaseAtMs = null
            return
        }
        if (!active) {
            // Without a hold no cover lingers, so the notice timing is dropped.
            if (holdMs() <= 0) recoveryStartedAtMs = null
            return
        }
        active = false
        // A first outage gets no hold, so the cover releases as soon as it ends.
        val hold = if (repeating) holdMs() else 0L
        releaseAtMs = nowMs + hold
        // With no hold, the start is cleared, so no notice delay or alpha remains.
        if (hold <= 0) recoveryStartedAtMs = null
    }

    /**
     * Whether the cover is held over the surface: true while recovering, and until the hold after an ended outage releases.
     */
    fun coverHeld(nowMs: Long): Boolean {
        if (active) return true
        val release = releaseAtMs ?: return false
        return nowMs < release
    }

    /** Hold window left after a just-ended outage, floored; zero when no cover lingers. */
    fun holdRemainingMs(nowMs: Long): Long {
        if (active) return 0
        val release = releaseAtMs ?: return 0
        return (release - nowMs).coerceAtLeast(0)
    }

    fun reset() {
        recoveryStartedAtMs = null
        active = false
        releaseAtMs = null
        repeating = false
    }

    fun noticeDelayRemainingMs(nowMs: Long): Long? {
        val started = recoveryStartedAtMs ?: return null
        // The notice is due 350 ms after the start; at 200 ms in, 150 ms remain.
        return (NOTICE_DELAY_MS - (nowMs - started)).coerceAtLeast(0)
    }

    fun noticeAlpha(nowMs: Long): Float {
        val started = recoveryStartedAtMs ?: return 0f
        // After the delay, alpha rises over 350 ms on a fourth-power curve; halfway through the
        // reveal it is only 0.0625.
        return ((nowMs - started - NOTICE_DELAY_MS) / NOTICE_REVEAL_MS.toFloat())
            .coerceIn(0f, 1f)
            .let { fraction -> fraction * fraction * fraction * fraction }
    }

    companion object {
        private const val NOTICE_DELAY_MS = 350L
        private const val NOTICE_REVEAL_MS = 350L

        const val REPEAT_HOLD_MS = 1_000L

        /** Longest gap after a released outage for a new one to count as a repeat. */
        const val REPEAT_WITHIN_MS = 3_000L
    }
}
