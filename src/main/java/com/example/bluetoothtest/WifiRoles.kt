package com.example.bluetoothtest

/**
 * Role assignment from the capabilities traded at bring-up. Both phones
 * compute it independently and reach complementary answers.
 */
object WifiRoles {

    /**
     * Bearer and role for the link, or null when no bearer fits. Wi-Fi Aware
     * is chosen when both sides are eligible and one can host while the other
     * joins; when both ways fit, the responder hosts. Otherwise Wi-Fi Direct,
     * with the group owner as host.
     */
    fun choose(
        local: Bwf.Caps,
        peer: Bwf.Caps,
        localIsLinkInitiator: Boolean
    ): RoleTuple? {
        // Mapping to initiator and responder makes both phones apply the same rule order, so their
        // answers are complementary.
        val initiator = if (localIsLinkInitiator) local else peer
        val responder = if (localIsLinkInitiator) peer else local
        if (initiator.awareEligible && responder.awareEligible) {
            val responderHosts = when {
                // Responder hosting is tried first, so it wins when both ways fit. For example,
                // responder freeHost 1 with initiator freeGuest 2 makes the responder host.
                responder.freeHost > 0 && initiator.freeGuest > 0 -> true
                initiator.freeHost > 0 && responder.freeGuest > 0 -> false
                else -> null
            }
            // The local side hosts exactly when responderHosts differs from localIsLinkInitiator.
            // With no host and guest pair, the choice falls through to Wi-Fi Direct.
            if (responderHosts != null) {
                // The second field is true when the local side hosts.
                return RoleTuple(WifiBearer.AWARE, responderHosts != localIsLinkInitiator)
            }
        }
        // Wi-Fi Direct follows the Aware order: the responder as group owner is tried first.
        val directHostIsResponder = when {
            responder.directGroupOwner && initiator.directClient -> true
            initiator.directGroupOwner && responder.directClient -> false
            else -> null
        }
        // Null when neither bearer fits.
        return directHostIsResponder?.let { RoleTuple(WifiBearer.DIRECT, it != localIsLinkInitiator) }
    }

    /**
     * Local capabilities: bearer bits from the eligibility decision, free
     * capacity only when Wi-Fi Aware is on.
     */
    fun capsFor(decision: WifiEligibility.Decision, freeHost: Int, freeGuest: Int): Bwf.Caps = Bwf.Caps(
        bearers = (if (decision.aware) 1 else 0) or
            (if (decision.aware && decision.awareIcm) 2 else 0) or
            (if (decision.directGo) 4 else 0) or
            (if (decision.directClient) 8 else 0),
        // Free capacity is clamped to 0..7.
        freeHost = if (decision.aware) freeHost.coerceIn(0, 7) else 0,
        freeGuest = if (decision.aware) freeGuest.coerceIn(0, 7) else 0
    )
}
