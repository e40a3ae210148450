package com.example.bluetoothtest

/**
 * Remembers how the private-call offer on air was stamped (helper bit, consent bit) and tells the
 * host once those stamps no longer match what it would stamp now, so the offer is reopened.
 */
internal class RelayedOfferTracker {
    private data class Stamp(val helperActive: Boolean, val consent: Boolean)

    private var stamped: Stamp? = null

    /** The host opened (or reopened) its offer with these bits. */
    @Synchronized
    fun opened(helperActive: Boolean, consent: Boolean) {
        stamped = Stamp(helperActive, consent)
    }

    /**
     * With no call offer on air there is nothing to keep current. Otherwise [helping] and [consent]
     * are read only when an offer was opened; a differing stamp calls [onStale], and once that
     * reports the offer reopened the old stamp is dropped, unless the reopening already reported
     * its new one.
     */
    @Synchronized
    fun check(
        callReady: Boolean,
        relaying: Boolean,
        helping: () -> Boolean,
        consent: () -> Boolean,
        onStale: () -> Boolean,
    ) {
        if (!callReady) {
            stamped = null
            return
        }
        val current = stamped ?: return
        // A live relay takes the helper bit off, as helperActive() does.
        if (current.helperActive == (!relaying && helping()) && current.consent == consent()) return
        if (onStale() && stamped === current) stamped = null
    }
}
