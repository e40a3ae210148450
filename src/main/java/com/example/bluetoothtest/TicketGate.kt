package com.example.bluetoothtest

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-shot acceptance gate: the first matching candidate wins via a CAS flip; every
 * later one is rejected. Comparisons are constant-time. [wipe] zeroes the held ticket.
 */
class TicketGate(ticket: ByteArray) {

    /**
     * This private copy keeps later changes to the caller's array out of the gate, and [wipe]
     * never zeroes the caller's array.
     */
    private val ticket = ticket.copyOf()
    private val consumedFlag = AtomicBoolean(false)

    val consumed: Boolean get() = consumedFlag.get()

    fun matches(candidate: ByteArray): Boolean = MessageDigest.isEqual(ticket, candidate)

    /** Atomically claim the consumption; true exactly once per gate, ever. */
    fun tryConsume(candidate: ByteArray): Boolean =
        MessageDigest.isEqual(ticket, candidate) && consumedFlag.compareAndSet(false, true)

    fun wipe() = ticket.fill(0)
}
