package com.example.bluetoothtest

/**
 * Recognition table built from the cached contacts' presence: for each contact, every
 * epoch within the narrow (±1) or, for stale presence, wide (±8) radius around the
 * contact's estimated epoch is expanded into the rotating discovery ids
 * (RotatingDiscoveryIds) of each recognised role, keyed by the 6-byte id in `table`.
 * Contacts without a lease for an epoch contribute nothing for it.
 */
class RecognitionTable {

    /** A lookup hit: which contact, which lease epoch, which role. */
    data class Hit(val contact: NodeId, val epoch: Long, val role: Int)

    /**
     * Volatile so that a rebuilt map is seen whole by readers on other threads; the map is
     * replaced, never changed in place.
     */
    @Volatile
    private var table: Map<String, List<Hit>> = emptyMap()

    /** Each contact's seek window, keyed by the hex of its node id; rebuilt with every
     *  table generation. Its ids are the contact's role-0 discovery ids per epoch. */
    @Volatile
    private var windows: Map<String, RelaySeekSelectors.Window> = emptyMap()

    companion object {
        /** Discovery roles whose ids are derived for every lease epoch. */
        val RECOGNISED_ROLES = listOf(0, 1)

        /** Epoch radius around a contact whose presence is fresh. */
        const val NARROW_RADIUS = 1L

        /** Epoch radius around a contact whose presence is stale. */
        const val WIDE_RADIUS = 8L

        /** Presence received longer ago than this (14 days) counts as stale. */
        const val STALE_SKEW_MS = 1_209_600_000L
    }

    fun rebuild(
        contacts: Collection<ContactPresence>,
        myEpoch: Long,
        nowMs: Long
    ) {
        val next = HashMap<String, MutableList<Hit>>()
        val nextWindows = HashMap<String, RelaySeekSelectors.Window>()
        for (contact in contacts) {
            // Stale only when strictly more than 14 days have passed since the presence was
            // received.
            val stale = nowMs - contact.receivedAtMs > STALE_SKEW_MS
            val radius = if (stale) WIDE_RADIUS else NARROW_RADIUS
            val centre = myEpoch + contact.skewEpochs
            // Role-0 ids per epoch, collected in the same pass for the contact's seek window.
            val primaryPreload = mutableMapOf<Long, ByteArray>()
            // For example, centre 100 covers epochs 99..101 with the narrow radius and 92..108
            // with the wide one.
            for (epoch in (centre - radius)..(centre + radius)) {
                // Negative epochs near zero are skipped, not clamped.
                if (epoch < 0L) continue
                val candidateKey = contact.leasesByDay[PresenceLeases.dayOf(epoch)] ?: continue
                // Every recognised role's id from one lease.
                for (role in RECOGNISED_ROLES) {
                    val salt = RotatingDiscoveryIds.salt(candidateKey, epoch, role)
                    val rdi = RotatingDiscoveryIds.rdi(contact.nodeId, epoch, role, salt)
                    // Several contacts or roles may yield the same id, so every hit is kept in a
                    // list.
                    next.getOrPut(rdi.toKey()) { ArrayList() }
                        .add(Hit(NodeId.fromBytes(contact.nodeId), epoch, role))
                    if (role == 0) primaryPreload[epoch] = rdi
                }
            }
            // Stored even when no epoch had a lease; seekWindow filters out windows without ids.
            nextWindows[contact.nodeId.toKey()] =
                RelaySeekSelectors.Window(centre, stale, primaryPreload)
        }
        // The two maps are swapped one after the other, so a reader may briefly pair the new table
        // with the old windows.
        table = next
        windows = nextWindows
    }

    /** The seek window of the single contact whose node-id hex starts with [prefixHex],
     *  or null when the prefix matches none or several contacts, or the window has no ids. */
    internal fun seekWindow(prefixHex: String): RelaySeekSelectors.Window? =
        windows.entries.singleOrNull { it.key.startsWith(prefixHex) }?.value
            ?.takeIf { it.ids.isNotEmpty() }

    /**
     * An unknown id yields an empty list, never null.
     */
    fun lookup(sixBytes: ByteArray): List<Hit> = table[sixBytes.toKey()] ?: emptyList()

    /**
     * Counts hits, not distinct ids, so shared ids count once per hit.
     */
    val size: Int
        get() = table.values.sumOf { it.size }

    private fun ByteArray.toKey(): String = joinToString("") { "%02x".format(it) }
}
