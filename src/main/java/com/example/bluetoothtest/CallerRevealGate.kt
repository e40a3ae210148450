/*
 * Sets how long a caller may take to confirm its identity: 10 s plus 10 s per relay hop, with hops
 * clamped to 0..3 and the total capped at 40 s.
 */
package com.example.bluetoothtest

object CallerRevealGate {
    const val DEADLINE_MS = 10_000L
    const val PER_RELAY_HOP_MS = 10_000L
    const val MAX_DEADLINE_MS = 40_000L
    const val MESSAGE = "The caller did not confirm its identity. The call was ended."

    fun deadlineMs(relayHops: Int): Long =
        (DEADLINE_MS + relayHops.coerceIn(0, 3) * PER_RELAY_HOP_MS)
            .coerceAtMost(MAX_DEADLINE_MS)

    fun effectiveHops(direct: Boolean, claimedHops: Int): Int =
        if (direct) 0 else claimedHops.coerceIn(1, 3)

    fun expired(
        revealPending: Boolean,
        acceptedAtMs: Long,
        nowMs: Long,
        relayHops: Int = 0,
    ) = revealPending && nowMs - acceptedAtMs >= deadlineMs(relayHops)
}
