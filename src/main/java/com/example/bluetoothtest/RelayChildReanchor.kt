package com.example.bluetoothtest

/*
 * Recovery after losing a relay parent.
 *
 * When a child loses an active link to a parent that had a positive route cost,
 * it remembers that parent as the preferred one. For a grace period afterwards,
 * recovery only proceeds while the preferred parent is among the discovered
 * candidates, and that parent is dialed first.
 */

/** How long recovery waits for the preferred parent before accepting other candidates. */
const val PREFERRED_PARENT_GRACE_MS = 2_000L

/**
 * Rank of a dial among a poll's discovered peers. Lower dials first: the preferred
 * parent ranks 0, every other peer 1.
 */
fun preferredRecoveryRank(nodeIdPrefix: ByteArray, preferredParent: ByteArray?): Int =
    if (preferredParent != null && preferredParent.contentEquals(nodeIdPrefix)) 0 else 1

/**
 * The parent to prefer while re-anchoring: a copy of [parentPrefix] when the feature
 * is enabled, the link was active, it was lost, and the parent's route cost was
 * positive; otherwise null.
 */
fun recoveryParentPreference(
    wasActive: Boolean,
    linkLoss: Boolean,
    parentRouteCost: Int?,
    parentPrefix: ByteArray?,
    enabled: Boolean,
): ByteArray? = parentPrefix?.copyOf()?.takeIf {
    // A missing route cost counts as 0, so a parent of unknown cost is never preferred. The copy
    // keeps later writes to the caller's array out of the stored preference.
    enabled && wasActive && linkLoss && (parentRouteCost ?: 0) > 0
}

/**
 * Until when the preferred parent is waited for, or 0 when there is none.
 */
fun preferredParentGraceDeadline(
    preferredParent: ByteArray?,
    nowMs: Long,
    enabled: Boolean,
): Long = if (enabled && preferredParent != null) nowMs + PREFERRED_PARENT_GRACE_MS else 0L

/**
 * Narrow a recovery poll's candidates during the grace period.
 *
 * Outside the grace period, or without a preferred parent, all candidates are
 * returned. Within it, the candidates are returned only if the preferred parent is
 * among them; otherwise none are.
 */
fun <T: Any> recoveryCandidatesDuringGrace(
    candidates: List<T>,
    prefixOf: (T) -> ByteArray?,
    preferredParent: ByteArray?,
    graceUntilMs: Long,
    nowMs: Long,
): List<T> = if (preferredParent == null || nowMs >= graceUntilMs) candidates
    else if (candidates.any { prefixOf(it).contentEquals(preferredParent) }) candidates
    else emptyList() // preferred parent not seen yet: keep waiting for it
