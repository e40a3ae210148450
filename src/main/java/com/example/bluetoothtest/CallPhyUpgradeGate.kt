package com.example.bluetoothtest

/**
 * Per-call gate for the 2M-PHY upgrade request. It fires at most once, after the peer's
 * picture has been shown ([onPictureShown]): with [CallUpgradeTrigger.RATE] when the
 * planned media bitrate ([onMediaPlanned]) exceeds [budgetKbps], or, when
 * [linkLimitUpgrade] is on, with [CallUpgradeTrigger.LINK_LIMIT] once two consecutive
 * link windows reported congestion ([onLinkWindow]). [suppress] disables it, and after
 * [markRequested] a watchdog ([onSilence]) reports a silent link once.
 *
 * Everything decides over caller-supplied time.
 */
class CallPhyUpgradeGate(
    private val budgetKbps: Int = 320,
    /**
     * Escalation to [CallUpgradeTrigger.LINK_LIMIT]. With it off, a reported link limit
     * is held and reported once instead ([takeLinkLimitHeld]).
     */
    private val linkLimitUpgrade: Boolean = false,
) {
    private var plannedKbps: Double = 0.0
    private var pictureShown: Boolean = false
    private var limitWindows: Int = 0
    private var limited: Boolean = false
    private var suppressed: Boolean = false
    private var requestedAtMs: Long = -1L
    private var fellBack: Boolean = false
    private var asked: Boolean = false

    /** Records the planned media bitrate in kbps. */
    @Synchronized fun onMediaPlanned(plannedKbps: Double) {
        // Only stores the value and never returns a trigger. It takes effect on the next
        // onPictureShown or onLinkWindow.
        this.plannedKbps = plannedKbps
    }

    /** The peer's picture has reached the screen. */
    @Synchronized fun onPictureShown(): CallUpgradeTrigger? {
        pictureShown = true
        return pending()
    }

    /** One link window's verdict (congested or not); two congested in a row mark the link limited. */
    @Synchronized fun onLinkWindow(congested: Boolean): CallUpgradeTrigger? {
        // A clear window resets the run, but limited stays true once set.
        limitWindows = if (congested) limitWindows + 1 else 0
        if (limitWindows >= 2) limited = true
        return pending()
    }

    /** Disables the upgrade for this call. */
    @Synchronized fun suppress() {
        // Only blocks later triggers. A trigger already returned is not undone.
        suppressed = true
    }

    /** The upgrade request has gone out — arm the watchdog. */
    @Synchronized fun markRequested(nowMs: Long) {
        requestedAtMs = nowMs
    }

    /**
     * -1 is the unarmed state, so only a non-negative time passed to markRequested arms the
     * watchdog.
     */
    @Synchronized fun requested(): Boolean = requestedAtMs >= 0L

    /**
     * True at most once: within 5 s of the request the link has been silent for at
     * least 2 s — fall back to 1M for the call.
     */
    @Synchronized fun onSilence(nowMs: Long, silentMs: Long): Boolean {
        if (requestedAtMs < 0L || fellBack) return false
        val sinceRequest = nowMs - requestedAtMs
        // A negative sinceRequest is rejected too. For example, a request at 10_000 and a check at
        // 13_000 with silentMs 2_500 returns true.
        if (sinceRequest !in 0..5_000L || silentMs < 2_000L) return false
        fellBack = true
        return true
    }

    @Synchronized private fun pending(): CallUpgradeTrigger? {
        // asked makes this one-shot. Calls before the picture, or with no trigger, leave it open
        // for later evaluation.
        if (!pictureShown || suppressed || asked || fellBack) return null
        val trigger = when {
            // Strictly greater, so exactly budgetKbps does not trigger. RATE wins when both
            // conditions hold.
            plannedKbps > budgetKbps -> CallUpgradeTrigger.RATE
            limited && linkLimitUpgrade -> CallUpgradeTrigger.LINK_LIMIT
            else -> null
        } ?: return null
        asked = true
        return trigger
    }

    private var heldReported: Boolean = false

    /**
     * True exactly once when the link is limited over the peer's picture but [pending]
     * does not escalate only because [linkLimitUpgrade] is off.
     */
    @Synchronized fun takeLinkLimitHeld(): Boolean {
        // Uses the same blocking conditions as pending, with its own one-shot flag.
        if (!limited || linkLimitUpgrade || heldReported) return false
        if (!pictureShown || suppressed || asked || fellBack) return false
        heldReported = true
        return true
    }
}
