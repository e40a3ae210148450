package com.example.bluetoothtest

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of carrier id → 8-byte ticket. Id 0 is the bootstrap node, whose ticket is
 * all zeros.
 */
class CarrierTickets {
    private val byId = ConcurrentHashMap<Int, ByteArray>()

    fun register(
        id: Int,
        ticket: ByteArray,
    ) {
        // Only ids 1 to 62 are accepted; id 0 stays reserved for the bootstrap ticket.
        require(id in 1 until 63 && ticket.size == 8)
        // Stored as a copy, so later changes to the caller's array do not alter the registry.
        byId[id] = ticket.copyOf()
    }

    /**
     * The ticket for [id]: zeros for the bootstrap node (id 0), null when the id is not
     * registered.
     */
    fun ticketOf(id: Int): ByteArray? {
        if (id == 0) return ByteArray(8)
        return byId[id]?.copyOf()
    }

    /**
     * Resolves a parsed ticket to its id; an all-zero ticket is the bootstrap node.
     */
    fun idOf(ticket: ByteArray): Int? {
        if (ticket.size != 8) return null
        if (ticket.all { it == 0.toByte() }) return 0
        // Compares against every entry with a constant-time check.
        var found: Int? = null
        // No early break, so every entry is checked whatever the match position; with duplicate
        // tickets the last one iterated wins.
        for ((id, known) in byId) {
            if (MessageDigest.isEqual(known, ticket)) {
                found = id
            }
        }
        return found
    }
}
