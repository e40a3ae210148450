package com.example.bluetoothtest

/**
 * What to do when a carrier's streams fail. Pure: callers ask it, then act.
 */
object CarrierLossPolicy {
    enum class Action { CONTINUE_QUIETLY, CONTINUE_ON_OTHER_CARRIER, END_CALL }

    fun action(quietRenewal: Boolean, nothingLeft: Boolean): Action =
        when {
            // Checked first, so a quiet renewal continues even when nothing is left; END_CALL
            // applies only without one.
            quietRenewal -> Action.CONTINUE_QUIETLY
            nothingLeft -> Action.END_CALL
            else -> Action.CONTINUE_ON_OTHER_CARRIER
        }

    /**
     * Bluetooth is declared silent only when the call stall tolerance says END and no
     * renewal currently owns the carrier's liveness.
     */
    fun bluetoothSilent(
        tolerant: Boolean,
        nowNs: Long,
        lastHeardNs: Long,
        lastSendProgressNs: Long,
        renewalOwnsLiveness: Boolean,
    ): Boolean =
        !renewalOwnsLiveness &&
            CallStallTolerance.verdict(tolerant, nowNs, lastHeardNs, lastSendProgressNs) ==
            CallStallTolerance.Verdict.END
}
