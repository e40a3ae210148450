package com.example.bluetoothtest

import java.util.Locale

/**
 * Distinct Classic peers with an open link.
 *
 * Counts *distinct* addresses, so several links to one peer cost one peer
 * rather than several. A peer whose socket has closed (or whose liveness check
 * throws) is dropped on the next prune, so callers need not remove it on close.
 */
class ClassicRfcommPeers {
    private class Slot(val address: String, val isOpen: () -> Boolean)

    private val slots = ArrayList<Slot>()

    @Synchronized
    fun note(address: String, isOpen: () -> Boolean) {
        prune()
        /**
         * Addresses are uppercased so case variants match. There is one slot per socket, so
         * repeats to a peer are allowed.
         */
        slots.add(Slot(address.uppercase(Locale.ROOT), isOpen))
    }

    @Synchronized
    fun openPeerCount(): Int {
        prune()
        // Several slots for one address count as one peer.
        return slots.map { it.address }.toSet().size
    }

    /**
     * May a link to [candidates] proceed under [cap]?
     *
     * Admits when the bound is not reached, or when any candidate is already a
     * held peer.
     */
    @Synchronized
    fun admit(candidates: Collection<String>, cap: Int): Boolean {
        if (cap <= 0) return true
        prune()
        val held = slots.map { it.address }.toSet()
        // With cap 2 and one held peer, any candidate is admitted.
        if (held.size < cap) return true
        // At the cap, an empty candidate list is always refused.
        if (candidates.isEmpty()) return false
        return candidates.any { held.contains(it.uppercase(Locale.ROOT)) }
    }

    @Synchronized
    private fun prune() {
        // A check that throws counts as closed and drops the slot.
        slots.removeAll { slot -> !runCatching { slot.isOpen() }.getOrDefault(false) }
    }
}
