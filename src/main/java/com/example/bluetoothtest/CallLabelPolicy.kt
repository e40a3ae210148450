/*
 * Turns a caller or callee context into a LabelSendMoment through ordered checks where the first
 * matching branch wins; both functions are pure, so calls need no order.
 */
package com.example.bluetoothtest

/**
 * Display-name policy on a call: whether to send our name and from which moment, for the caller
 * and the callee side.
 */
object CallLabelPolicy {
    fun callerPlan(c: CallerLabelContext): CallerLabelPlan {
        // Without negotiated labels the plan is NEVER before name or audience are checked.
        if (!c.labelsNegotiated) return CallerLabelPlan(LabelSendMoment.NEVER)
        val name =
            when {
                !c.hasName || c.audience == NamesAudience.NOBODY -> LabelSendMoment.NEVER
                // For verified-only audiences a pending reveal outranks the verification check, so
                // an unverified callee awaiting reveal still gets AFTER_REVEAL_IF_VERIFIED rather
                // than NEVER.
                c.audience == NamesAudience.VERIFIED_ONLY ->
                    when {
                        c.calleeAwaitsReveal -> LabelSendMoment.AFTER_REVEAL_IF_VERIFIED
                        !c.calleeIsVerifiedContact -> LabelSendMoment.NEVER
                        c.relayedAwaitsOpening -> LabelSendMoment.AFTER_OPENING
                        else -> LabelSendMoment.NOW
                    }
                // With an everyone audience, nameBeforeAnswer sends at once even while the callee
                // awaits reveal.
                c.calleeAwaitsReveal ->
                    if (c.nameBeforeAnswer) LabelSendMoment.NOW else LabelSendMoment.AFTER_REVEAL
                c.relayedAwaitsOpening -> LabelSendMoment.AFTER_OPENING
                else -> LabelSendMoment.NOW
            }
        return CallerLabelPlan(name)
    }

    fun calleeMoment(c: CalleeLabelContext): LabelSendMoment {
        if (!c.labelsNegotiated || !c.hasName) return LabelSendMoment.NEVER
        return when (c.audience) {
            NamesAudience.NOBODY -> LabelSendMoment.NEVER
            NamesAudience.VERIFIED_ONLY ->
                when {
                    // A verified caller gets the name at ringing before pseudonymity is
                    // considered.
                    c.callerIsVerifiedContact -> LabelSendMoment.AT_RINGING
                    c.ownPseudonymous -> LabelSendMoment.AFTER_REVEAL_IF_VERIFIED
                    else -> LabelSendMoment.NEVER
                }
            // A verified caller gets the name at ringing; otherwise hold until reveal only when both
            // sides are pseudonymous.
            NamesAudience.EVERYONE ->
                when {
                    c.callerIsVerifiedContact -> LabelSendMoment.AT_RINGING
                    // All three flags must hold; any false one falls through to AT_ACCEPT.
                    c.holdUntilReveal && c.ownPseudonymous && c.callerPseudonymous ->
                        LabelSendMoment.AFTER_REVEAL
                    else -> LabelSendMoment.AT_ACCEPT
                }
        }
    }
}
