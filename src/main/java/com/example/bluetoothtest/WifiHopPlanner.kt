package com.example.bluetoothtest

/**
 * Pure planner behind the attempt gate: failure hysteresis, busy backoff with a cap, and the
 * guest-side serve accounting. Everything here is deterministic given an explicit clock, so the
 * policy (never-again after two spoofed or two failed attempts, three declines or two fallbacks,
 * 30 s→240 s doubling while busy, spacing/cap for guest hosting) is testable without timers.
 */
class WifiHopPlanner(private val clock: () -> Long) {

    private val busyBaseMs = 30_000L
    private val busyCapMs = 240_000L
    private val guestSpacingMs = WifiAttemptLimits.GUEST_MIN_SPACING_MS
    private val serveCap = WifiAttemptLimits.GUEST_MAX_HOSTS_PER_HOP

    var failedAttempts = 0
        private set
    var spoofedAttempts = 0
        private set
    var noPenaltyEnds = 0
        private set
    var busyStreak = 0
        private set
    private var nextAtMs = 0L
    private var lastEndMs = 0L
    private var never: String? = null

    sealed interface Verdict {
        object Go : Verdict
        data class Wait(val untilMs: Long, val why: String) : Verdict
        data class Never(val why: String) : Verdict
    }

    /** Local preference gate for the next attempt. */
    fun canStart(fallbacks: Int): Verdict {
        // An explicit never-reason wins over the counted caps and is checked before the clock is
        // read.
        never?.let { return Verdict.Never(it) }
        if (spoofedAttempts >= 2) return Verdict.Never("spoof_cap")
        if (failedAttempts >= 2) return Verdict.Never("failed_twice")
        if (noPenaltyEnds >= WifiAttemptLimits.MAX_NO_PENALTY_ENDS) return Verdict.Never("declined_thrice")
        if (fallbacks >= 2) return Verdict.Never("fallbacks")
        val now = clock()
        // Wait carries the absolute time the cooldown ends, not a remaining duration.
        if (now < nextAtMs) return Verdict.Wait(nextAtMs, "cooldown")
        return Verdict.Go
    }

    fun onAttemptEnded(outcome: Outcome) {
        val now = clock()
        lastEndMs = now
        when (outcome.kind) {
            // Success makes the next attempt eligible at once and restarts the busy ladder.
            OutcomeKind.SUCCESS -> { nextAtMs = now; busyStreak = 0 }
            OutcomeKind.FAILED_LOCAL, OutcomeKind.FAILED_PEER -> {
                failedAttempts += 1
                nextAtMs = now + busyBaseMs
            }
            OutcomeKind.FAILED_SPOOFED -> {
                spoofedAttempts += 1
                nextAtMs = now + busyBaseMs
            }
            OutcomeKind.NO_PENALTY -> {
                if (outcome.busy) {
                    busyStreak += 1
                    // Busy ladder doubles per consecutive busy end and caps at 240 s: streak 1→30
                    // s, 2→60 s, 3→120 s, 4 and later→240 s.
                    nextAtMs = now + minOf(busyBaseMs shl (busyStreak - 1), busyCapMs)
                } else {
                    noPenaltyEnds += 1
                    nextAtMs = now + busyBaseMs
                }
            }
            OutcomeKind.CANCELLED -> nextAtMs = now + busyBaseMs
        }
    }

    /** Carrier-lost backoff: never retry before the 30 s base window passes. */
    fun onCarrierLost() {
        // maxOf keeps a longer pending backoff; carrier loss can only push the next attempt later.
        nextAtMs = maxOf(nextAtMs, clock() + busyBaseMs)
    }

    /** Blocks every further attempt, reporting [why]. */
    fun neverBecause(why: String) {
        never = why
    }

    sealed interface GuestVerdict {
        object Serve : GuestVerdict
        data class Decline(val reason: Int, val why: String) : GuestVerdict
    }

    var guestHostsAccepted = 0
        private set

    /** Guest-side gate for serving another opportunity. */
    fun guestMayServe(): GuestVerdict {
        // The spoof cap blocks hosting for others too, not just our own attempts.
        if (spoofedAttempts >= 2) return GuestVerdict.Decline(1, "spoof_cap")
        if (guestHostsAccepted >= serveCap) return GuestVerdict.Decline(4, "host_limit")
        val now = clock()
        // lastEndMs of 0 means no attempt has ended, so spacing is skipped. Ended at 10 000 and
        // now 38 000 is 28 s apart, which is declined.
        if (lastEndMs != 0L && now - lastEndMs < guestSpacingMs) {
            return GuestVerdict.Decline(4, "host_spacing")
        }
        return GuestVerdict.Serve
    }

    fun onGuestHostAccepted() {
        // Never reset here, so at most six accepted hosts over this planner's life.
        guestHostsAccepted += 1
    }

    /** A closed data path resets the busy ladder. */
    fun onDataPathReleased() { busyStreak = 0 }
}
