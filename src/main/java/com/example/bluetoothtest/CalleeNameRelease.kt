/*
 * Holds the callee's encoded label container until the caller's identity reveal is verified, then
 * either passes it to offerLabels or reports a reason through onWithheld. The container is kept
 * only for the two reveal-based moments. onRevealVerified uses it at most once, and reset or
 * onPeerBlocked drops it. Every method locks on the instance.
 */
package com.example.bluetoothtest

class CalleeNameRelease(
    private val offerLabels: (ByteArray) -> Unit,
    private val isBlocked: (IdentityFingerprint) -> Boolean = { PersonPolicy.blocked(it) },
    private val onWithheld: (CallerNameRelease.Withheld) -> Unit = {},
) {
    private var held: ByteArray? = null
    private var moment: LabelSendMoment = LabelSendMoment.NEVER

    @Synchronized
    fun hold(moment: LabelSendMoment, container: ByteArray) {
        // Any other moment is ignored, and the container and moment already held stay as they are.
        if (moment == LabelSendMoment.AFTER_REVEAL ||
            moment == LabelSendMoment.AFTER_REVEAL_IF_VERIFIED
        ) {
            this.moment = moment
            held = container
        }
    }

    @Synchronized
    fun reset() {
        held = null
        moment = LabelSendMoment.NEVER
    }

    @Synchronized
    fun onRevealVerified(
        revealed: IdentityFingerprint,
        revealedVerifiedContact: Boolean,
        audienceNow: NamesAudience,
    ) {
        val container = held ?: return
        val asked = moment
        // Both are cleared before the checks, so a repeated reveal finds nothing held, whatever
        // the outcome.
        held = null
        moment = LabelSendMoment.NEVER
        // The checks run in order, so a blocked peer reports BLOCKED even when the audience is
        // EVERYONE.
        when {
            isBlocked(revealed) -> onWithheld(CallerNameRelease.Withheld.BLOCKED)
            asked == LabelSendMoment.AFTER_REVEAL_IF_VERIFIED && !revealedVerifiedContact ->
                onWithheld(CallerNameRelease.Withheld.NOT_VERIFIED)
            audienceNow == NamesAudience.NOBODY ||
                (audienceNow == NamesAudience.VERIFIED_ONLY && !revealedVerifiedContact) ->
                onWithheld(CallerNameRelease.Withheld.AUDIENCE)
            else -> offerLabels(container)
        }
    }

    @Synchronized
    fun onPeerBlocked() {
        // BLOCKED is reported only if a container was actually waiting.
        if (held != null) onWithheld(CallerNameRelease.Withheld.BLOCKED)
        reset()
    }
}
