package com.example.bluetoothtest

/**
 * Which owner holds the relay duty on this device, and therefore whether
 * starting another one is legal. Only one owner may hold it at a time.
 */
internal class RelayDutyReservation {
    private var holder: Any? = null

    /**
     * Takes the reservation for [owner]. False when someone else already holds
     * it. Re-entrant for the holder.
     */
    @Synchronized
    fun tryAcquire(owner: Any): Boolean {
        val current = holder
        // Compares by identity, so a different owner that is merely equal is still refused.
        return if (current == null || current === owner) {
            holder = owner
            true
        } else {
            false
        }
    }

    /** Drops the reservation, but only for its holder. */
    @Synchronized
    fun release(owner: Any) {
        // A release from a non-holder does nothing, so a late release cannot drop another owner's
        // reservation.
        if (holder === owner) holder = null
    }

    @get:Synchronized
    val held: Boolean get() = holder != null

    @Synchronized
    fun heldBy(owner: Any): Boolean = holder === owner

    companion object {
        /** Shared so that every surface sees the same reservation. */
        val shared = RelayDutyReservation()
    }
}
