package com.example.bluetoothtest

/**
 * Tracks the one address whose admission holds advertising, until that peer's first
 * write, the end of its watch, or the end of its link.
 */
class AdmissionAdvertisingHold {
    private var held: String? = null

    /** The peer was admitted. [hold] makes it the held address; returns whether nothing is held. */
    @Synchronized
    fun onAdmitted(address: String, hold: Boolean): Boolean {
        // A new admission replaces any earlier hold; admitting without hold drops it.
        held = if (hold) address else null
        return !hold
    }

    /** A write arrived from [address]. Releases its hold, if it has one. */
    @Synchronized
    fun onFirstWrite(address: String): Boolean = release(address)

    /** The watch for [address] ended. Releases its hold, if it has one. */
    @Synchronized
    fun onWatchEnded(address: String): Boolean = release(address)

    /** The link ended. Drop any hold for this peer. */
    @Synchronized
    fun onLinkEnded(address: String) { if (held.equals(address, true)) held = null }

    /** Drops any hold. */
    @Synchronized
    fun clear() { held = null }

    /** The held address, if any. */
    @Synchronized
    fun holding(): String? = held

    /**
     * True only for the call that drops the hold; a later write or watch end returns false.
     */
    private fun release(address: String): Boolean {
        // Addresses match ignoring case; with nothing held this is always false.
        if (!held.equals(address, true)) return false
        held = null
        return true
    }
}
