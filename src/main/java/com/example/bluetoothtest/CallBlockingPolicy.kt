package com.example.bluetoothtest

import java.util.Random

/**
 * The call-blocking rules: whether an incoming caller rings, how long a decline waits, and
 * whether an ending call closes the dialler.
 */
object CallBlockingPolicy {

    /** The shortest decline delay. */
    const val DECLINE_DELAY_MIN_MS = 3_000L

    /** The random spread added on top of [DECLINE_DELAY_MIN_MS]. */
    const val DECLINE_DELAY_SPREAD_MS = 4_000L

    /**
     * The whole policy. Order is the contract: a blocked keyholder is declined first, then
     * everything rings unless unknown callers are blocked, then pseudonymous callers are
     * declined, then the standing is consulted.
     */
    fun decide(
        blockUnknown: Boolean,
        pseudonymous: Boolean,
        blocked: Boolean,
        standing: ContactStanding,
    ): CallGateDecision = when {
        // A named identity the user put on the list is refused outright, even with the setting off.
        // A keyholder is the only party with an identity to refuse.
        !pseudonymous && blocked -> CallGateDecision.DECLINE_BLOCKED_PERSON

        // Setting off: everything else rings.
        !blockUnknown -> CallGateDecision.RING

        // Pseudonymous identities cannot be told from the unknown, so they are declined.
        pseudonymous -> CallGateDecision.DECLINE_UNKNOWN

        // Verified contacts ring, and so do keyholders whose standing cannot be determined.
        standing == ContactStanding.VERIFIED -> CallGateDecision.RING
        // Only NOT_VERIFIED reaches the final decline. Example: with blockUnknown on, not blocked
        // and not pseudonymous, NOT_VERIFIED gives DECLINE_UNKNOWN. The same caller with
        // blockUnknown off rings, because the setting check comes before standing. A blocked
        // keyholder is declined whatever the setting or standing.
        standing == ContactStanding.UNKNOWN -> CallGateDecision.RING

        else -> CallGateDecision.DECLINE_UNKNOWN
    }

    /** A decline delay between [DECLINE_DELAY_MIN_MS] and that plus [DECLINE_DELAY_SPREAD_MS]. */
    fun declineDelayMs(random: Random): Long =
        (random.nextDouble() * DECLINE_DELAY_SPREAD_MS).toLong() + DECLINE_DELAY_MIN_MS

    /**
     * Whether the ending of a call closes the dialler too: only for the calling side, with a
     * non-pseudonymous peer, and only when [blocked] holds.
     */
    fun endsRealKeyCall(
        caller: Boolean,
        peerPseudonymous: Boolean,
        blocked: () -> Boolean,
    ): Boolean = caller && !peerPseudonymous && blocked()
}
