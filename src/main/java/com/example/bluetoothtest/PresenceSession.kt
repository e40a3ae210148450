package com.example.bluetoothtest

/**
 * The offer/lease handshake as a state machine.
 */
class PresenceSession(
    /** Mutable: [becomeEligible] may flip it before [start] has run. */
    private var localEligible: Boolean,
    val verification: Boolean = false,
) {
    sealed class Action {
        object SendOffer : Action()
        object SendLease : Action()
        /** Hand [lease] to the vault. */
        class StoreLease(val lease: DiscoveryExchange.PresenceLease) : Action()
        /** A record the session refuses, with why. */
        class Reject(val reason: String) : Action()
    }

    private var sentOffer = false
    private var receivedOffer = false
    private var sentLease = false
    private var receivedLease = false
    // Set once our offer actually went out; only then may our lease follow.
    private var offerLeft = false
    // Set when our offer was withheld; the session is then settled.
    private var withheld = false
    /**
     * Lets start run only once, and blocks becomeEligible after it.
     */
    private var started = false

    /** True once this side has nothing left to do: it sent its lease and got
     * one, or it cannot send anything. */
    @Synchronized
    fun settled(): Boolean = !localEligible || withheld || (sentLease && receivedLease)

    @get:Synchronized
    val eligible: Boolean get() = localEligible

    /**
     * Makes the session eligible, only before [start] has run. Returns
     * whether the flip happened.
     */
    @Synchronized
    fun becomeEligible(): Boolean {
        // Once start has run, eligibility can no longer be gained.
        if (localEligible || started) return false
        localEligible = true
        return true
    }

    /** Sends this side's offer, and the lease too if the peer's offer
     * already arrived. */
    @Synchronized
    fun start(): List<Action> {
        // An ineligible or already-started session returns nothing, so calling again never sends a
        // second offer.
        if (!localEligible || started) return emptyList()
        started = true
        sentOffer = true
        // If the peer's offer came first, the lease goes out with the offer. Setting sentLease
        // here stops onRecord from requesting another.
        return if (receivedOffer && !sentLease) {
            sentLease = true
            listOf(Action.SendOffer, Action.SendLease)
        } else listOf(Action.SendOffer)
    }

    /** The offer left as planned. */
    @Synchronized
    fun offerSent() {
        // If the offer was withheld first, offerLeft stays false and no lease may follow.
        if (!withheld) offerLeft = true
    }

    /** The offer was withheld; no lease will be sent either. */
    @Synchronized
    fun offerWithheld() {
        // Setting sentLease stops start or a later peer offer from requesting a lease. Clearing
        // sentOffer makes any incoming lease get rejected.
        sentOffer = false
        sentLease = true
        withheld = true
    }

    /**
     * A lease may follow only once this side's own offer has left.
     */
    @Synchronized
    fun leaseMayFollow(): Boolean = offerLeft && !withheld

    /**
     * Judge one record off the wire. A repeat is answered with a reject and
     * never with a second offer or lease.
     */
    @Synchronized
    fun onRecord(record: DiscoveryExchange.Record, peerVerifiedNow: Boolean): List<Action> {
        return when (record) {
            is DiscoveryExchange.Opening ->
                listOf(Action.Reject("opening repeated"))
            is DiscoveryExchange.IdentityReveal ->
                listOf(Action.Reject("reveal outside the reveal exchange"))
            DiscoveryExchange.RecognitionOffer -> {
                if (receivedOffer) return listOf(Action.Reject("duplicate offer"))
                receivedOffer = true
                // A lease is requested here only if our offer was already issued. Otherwise start
                // requests both.
                if (sentOffer && !sentLease) {
                    sentLease = true
                    listOf(Action.SendLease)
                } else emptyList()
            }
            is DiscoveryExchange.PresenceLease -> {
                if (receivedLease) return listOf(Action.Reject("duplicate lease"))
                // Rejections are checked in order: duplicate, missing offers, then verification.
                // receivedLease is set only after all pass, so a rejected lease does not block a
                // later valid one.
                if (!sentOffer || !receivedOffer) {
                    return listOf(Action.Reject("lease without both offers"))
                }
                if (!peerVerifiedNow) {
                    return listOf(Action.Reject("peer is not a verified contact"))
                }
                receivedLease = true
                listOf(Action.StoreLease(record))
            }
        }
    }
}
