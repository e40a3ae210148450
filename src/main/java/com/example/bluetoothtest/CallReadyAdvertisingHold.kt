/*
 * Turns the state of the call-ready advertising summary into an Action and formats its log line.
 * Both deciders check their conditions in a fixed order: closed wins, then the link or boost
 * checks, and the holding case comes last.
 */
package com.example.bluetoothtest

/**
 * Pure decisions used by the call-ready advertising summary, plus its log line.
 */
object CallReadyAdvertisingHold {
    const val LOG_INTERVAL_MS = 60_000L

    enum class Action {
        IGNORE,
        RETRY_LATER,
        HOLD,
        STEP,
    }

    fun decide(
        enabled: Boolean,
        callEndpoint: Boolean,
        closed: Boolean,
        advertising: Boolean,
        linkActive: Boolean,
        boostHolding: Boolean,
    ): Action =
        when {
            closed -> Action.IGNORE
            // An active link retries only while still advertising; otherwise it ignores, whatever
            // enabled says.
            linkActive -> if (advertising) Action.RETRY_LATER else Action.IGNORE
            boostHolding -> Action.RETRY_LATER
            // Example: enabled, callEndpoint true, no link or boost gives HOLD; enabled false
            // gives STEP.
            enabled && callEndpoint -> Action.HOLD
            else -> Action.STEP
        }

    fun decideControlListener(
        closed: Boolean,
        boostHolding: Boolean,
    ): Action =
        when {
            closed -> Action.IGNORE
            boostHolding -> Action.RETRY_LATER
            else -> Action.STEP
        }

    fun line(heldS: Long, elapsedMs: Long): String =
        "BENCHMARK adv_hold: role=call | held_s=$heldS | elapsedMs=$elapsedMs"
}
