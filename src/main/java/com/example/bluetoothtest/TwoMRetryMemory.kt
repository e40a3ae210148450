package com.example.bluetoothtest

/**
 * Whether a 2M attempt is remembered: either the first attempt stalled or
 * its first hop authenticated.
 */
object TwoMRetryMemory {
    /**
     * Returns false only when the first attempt neither stalled nor authenticated its first hop.
     */
    fun remembers(firstStalled: Boolean, firstHopAuthenticated: Boolean): Boolean =
        firstStalled || firstHopAuthenticated
}
