/*
 * Carries out the send actions that a PresenceSession produces and hands every other action back
 * to the caller. run consumes SendOffer and SendLease by checking eligibility through Effects,
 * performing or withholding the send, and telling the session the outcome. A StoreLease is turned
 * into a Reject while the session says no lease may follow.
 */
package com.example.bluetoothtest

class PresenceActionRunner(
    private val session: PresenceSession,
    private val effects: Effects,
) {
    interface Effects {
        fun ineligibleReason(): String?
        fun visitAllows(): Boolean
        fun sendOffer()
        fun sendLease(lease: DiscoveryExchange.PresenceLease)
        fun log(event: String, detail: String = "")
        fun deliverLease(): LeaseDelivery
    }

    class LeaseDelivery(
        val lease: DiscoveryExchange.PresenceLease?,
        val withheldReason: String = "not_deliverable",
    )

    /**
     * Order is preserved, and start emits SendOffer before SendLease. The offer's outcome
     * therefore reaches the session before the lease check reads leaseMayFollow.
     */
    fun run(actions: List<PresenceSession.Action>): List<PresenceSession.Action> =
        actions.mapNotNull { action ->
            when {
                action is PresenceSession.Action.SendOffer -> {
                    sendOffer()
                    null
                }
                action is PresenceSession.Action.SendLease -> {
                    sendLease()
                    null
                }
                action is PresenceSession.Action.StoreLease && !session.leaseMayFollow() ->
                    PresenceSession.Action.Reject("lease before this side's offer left")
                else -> action
            }
        }

    /**
     * The reason from ineligibleReason wins over the visit check, so "verification_visit" appears
     * only for an otherwise eligible peer.
     */
    private fun offerBlock(): String? {
        effects.ineligibleReason()?.let { return it }
        if (!effects.visitAllows()) return "verification_visit"
        return null
    }

    private fun sendOffer() {
        val reason = offerBlock()
        if (reason == null) {
            effects.sendOffer()
            // This is called only after effects.sendOffer returns, so leaseMayFollow turns true
            // only once the offer has actually gone out.
            session.offerSent()
            effects.log("offer_sent")
        } else {
            // Withholding the offer settles this side's half of the exchange.
            session.offerWithheld()
            effects.log("offer_withheld", "reason=$reason")
        }
    }

    private fun sendLease() {
        // After a withheld offer, leaseMayFollow is false, so the reason is "offer_not_sent" and
        // offerBlock is not consulted.
        val reason = if (session.leaseMayFollow()) offerBlock() else "offer_not_sent"
        if (reason != null) {
            effects.log("lease_withheld", "reason=$reason")
            return
        }
        // Delivery can still decline after all checks pass; its withheldReason is then logged.
        val delivery = effects.deliverLease()
        val lease = delivery.lease
        if (lease != null) {
            effects.sendLease(lease)
            effects.log("lease_sent", "generation=${lease.generation}")
        } else {
            effects.log("lease_withheld", "reason=${delivery.withheldReason}")
        }
    }
}
