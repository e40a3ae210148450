/*
 * Decides on the caller side whether and when to sign and offer its name label. plan builds a
 * CallerLabelPlan through CallLabelPolicy. start records that plan with the real peer and sends at
 * once for NOW; any other moment waits in held until the matching verification callback arrives.
 * Each wait fires once, because held returns to NEVER before the checks. The result goes either to
 * offerLabels and onSent or to onWithheld with a reason. held is volatile so it can be read
 * outside the lock.
 */
package com.example.bluetoothtest

class CallerNameRelease(
    private val signName: () -> ByteArray?,
    private val offerLabels: (ByteArray) -> Unit,
    private val isBlocked: (IdentityFingerprint) -> Boolean = { PersonPolicy.blocked(it) },
    private val onSent: (Int) -> Unit = {},
    private val onWithheld: (Withheld) -> Unit = {},
) {
    // Reason passed to onWithheld when a pending name is not sent.
    enum class Withheld { BLOCKED, AUDIENCE, NOT_VERIFIED, UNKNOWN_PEER }

    @Volatile
    var held: LabelSendMoment = LabelSendMoment.NEVER
        private set

    // A null peer still lets a NOW plan send, but an AFTER_OPENING wait then ends in UNKNOWN_PEER.
    private var realPeer: IdentityFingerprint? = null

    @Synchronized
    fun reset() {
        held = LabelSendMoment.NEVER
        realPeer = null
    }

    @Synchronized
    fun start(plan: CallerLabelPlan, realPeer: IdentityFingerprint?) {
        this.realPeer = realPeer
        held = plan.name
        if (plan.name != LabelSendMoment.NOW) return
        // A NOW plan is used up here, so later callbacks find NEVER and return without acting.
        held = LabelSendMoment.NEVER
        if (realPeer != null && isBlocked(realPeer)) {
            onWithheld(Withheld.BLOCKED)
        } else {
            send()
        }
    }

    @Synchronized
    fun onOpeningVerified(audienceNow: NamesAudience, verifiedContactNow: Boolean) {
        if (held != LabelSendMoment.AFTER_OPENING) return
        held = LabelSendMoment.NEVER
        val peer = realPeer
        when {
            peer == null -> onWithheld(Withheld.UNKNOWN_PEER)
            isBlocked(peer) -> onWithheld(Withheld.BLOCKED)
            !allows(audienceNow, verifiedContactNow) -> onWithheld(Withheld.AUDIENCE)
            else -> send()
        }
    }

    @Synchronized
    fun onRevealVerified(
        revealed: IdentityFingerprint,
        revealedVerifiedContact: Boolean,
        audienceNow: NamesAudience,
    ) {
        val moment = held
        if (moment != LabelSendMoment.AFTER_REVEAL &&
            moment != LabelSendMoment.AFTER_REVEAL_IF_VERIFIED
        ) return
        held = LabelSendMoment.NEVER
        when {
            isBlocked(revealed) -> onWithheld(Withheld.BLOCKED)
            moment == LabelSendMoment.AFTER_REVEAL_IF_VERIFIED && !revealedVerifiedContact ->
                onWithheld(Withheld.NOT_VERIFIED)
            // The audience is judged by the revealed peer's verification status at reveal time,
            // not by anything known at start.
            !allows(audienceNow, revealedVerifiedContact) -> onWithheld(Withheld.AUDIENCE)
            else -> send()
        }
    }

    @Synchronized
    fun onPeerBlocked() {
        // Any moment still waiting counts as a withheld name.
        if (held != LabelSendMoment.NEVER) onWithheld(Withheld.BLOCKED)
        held = LabelSendMoment.NEVER
    }

    private fun allows(audience: NamesAudience, verifiedContact: Boolean) = when (audience) {
        NamesAudience.NOBODY -> false
        NamesAudience.VERIFIED_ONLY -> verifiedContact
        NamesAudience.EVERYONE -> true
    }

    private fun send() {
        // When signName returns null, nothing is offered but onSent still reports 0.
        val labels = listOfNotNull(signName())
        if (labels.isNotEmpty()) offerLabels(SignedLabelCodec.encodeContainer(labels))
        onSent(labels.size)
    }

    companion object {
        fun plan(
            labelsNegotiated: Boolean,
            hasName: Boolean,
            audience: NamesAudience,
            nameBeforeAnswer: Boolean,
            awaitedReveal: Boolean,
            peerIsPseudonym: Boolean,
            relayedAwaitsOpening: Boolean,
            calleeIsVerifiedContact: Boolean,
        ): CallerLabelPlan = CallLabelPolicy.callerPlan(
            CallerLabelContext(
                labelsNegotiated = labelsNegotiated,
                hasName = hasName,
                audience = audience,
                nameBeforeAnswer = nameBeforeAnswer,
                calleeAwaitsReveal = awaitedReveal || peerIsPseudonym,
                relayedAwaitsOpening = relayedAwaitsOpening,
                calleeIsVerifiedContact = calleeIsVerifiedContact,
            ),
        )
    }
}
