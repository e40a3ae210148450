package com.example.bluetoothtest

/**
 * Remembers which link change a link-fault loss was blamed on, per peer and
 * kind, so later faults skip kinds that are already downgraded.
 *
 * - Entries are stored as "rb.<kind>.<peer>" = "millis|epoch" and count as
 *   downgraded for [ttlMs] while the recorded epoch matches the current one.
 * - Only changes of the tracked [kinds] within [windowMs] before the loss are
 *   candidates.
 * - [clear] removes only "rb." keys.
 */
class LinkChangeRollback(
    private val store: RollbackStore,
    private val epoch: () -> String,
    private val windowMs: Long,
    private val kinds: Set<LinkChangeKind>,
    private val ttlMs: Long = TTL_MS,
    private val log: (String) -> Unit = {}
) {
    companion object {
        /**
         * 7 × 24 × 3 600 000 ms = 604 800 000 ms.
         */
        const val TTL_MS = 604_800_000L // 7 days
    }

    private fun key(peer: String, kind: LinkChangeKind) = "rb.${kind.key}.$peer"

    /**
     * The kind to roll back for one LINK_LOST, or null when the status is not
     * a link fault, no eligible change falls inside the window, or every
     * candidate is already downgraded. Prefers the kind that changed last; if
     * that one is downgraded, falls back to priority, then phy, then mtu among
     * the kinds seen in the window.
     */
    fun decide(
        peer: String,
        changes: List<RecordedChange>,
        lostAtMs: Long,
        status: Int,
        nowMs: Long
    ): LinkChangeKind? {
        if (status !in LINK_FAULT_STATUSES) return null
        val candidates = changes.filter {
            // Both window ends are inclusive; changes after the loss have a negative gap and are
            // excluded.
            it.kind in kinds && lostAtMs - it.atMs in 0..windowMs
        }
        // On equal timestamps the first such change in the list wins.
        val last = candidates.maxByOrNull { it.atMs }?.kind ?: return null
        if (!isDowngraded(peer, last, nowMs)) return last
        // The last kind may appear in this ladder again, but it is downgraded and so skipped.
        return listOf(LinkChangeKind.PRIORITY, LinkChangeKind.PHY, LinkChangeKind.MTU)
            .firstOrNull { k ->
                k in candidates.map { it.kind } && !isDowngraded(peer, k, nowMs)
            }
    }

    /**
     * Returns the kind to roll back (stamping its memory entry, preference
     * ladder in [decide]), or null.
     */
    fun onLinkLost(
        peer: String?,
        changes: List<RecordedChange>,
        lostAtMs: Long,
        status: Int,
        nowMs: Long
    ): LinkChangeKind? {
        if (peer.isNullOrEmpty()) return null
        val kind = decide(peer, changes, lostAtMs, status, nowMs) ?: return null
        // Stamping the current epoch means any later epoch change voids this entry.
        store.write("${key(peer, kind)}", "$nowMs|${epoch()}")
        log("BENCHMARK link_change_rollback: peer=$peer | status=$status | " +
            "remembered=${kind.key} | windowMs=$windowMs")
        return kind
    }

    fun isDowngraded(peer: String?, kind: LinkChangeKind, nowMs: Long): Boolean {
        // Kinds outside the tracked set never count as downgraded.
        if (peer.isNullOrEmpty() || kind !in kinds) return false
        val s = store.read("${key(peer, kind)}") ?: return false
        val stamp = s.substringBefore('|').toLongOrNull() ?: return false
        val recordedEpoch = s.substringAfter('|', "")
        // A malformed stamp, another epoch, a future stamp or an age of ttlMs or more reads as not
        // downgraded.
        return recordedEpoch == epoch() && nowMs - stamp in 0 until ttlMs
    }

    fun clear(): Int {
        // Keys are collected into a separate list before removal, and the count returned is that
        // list's size.
        val mine = store.keys().filter { it.startsWith("rb.") }
        mine.forEach { store.remove(it) }
        return mine.size
    }
}
