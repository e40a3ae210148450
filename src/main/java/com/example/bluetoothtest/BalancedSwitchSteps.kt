package com.example.bluetoothtest

/**
 * Step machine for switching the link policy in place: disable, update the parameters, re-enable.
 *
 *   [begin] → [onEnabled] (disable) → [onParametersUpdated] → [onEnabled] (enable) → DONE
 *
 * Any failure or timeout while a switch is running is terminal and returns [Action.RESTART].
 */
class BalancedSwitchSteps {

    enum class Step { IDLE, DISABLING, UPDATING, ENABLING, DONE, FAILED }

    enum class Action { NONE, SET_PARAMETERS, ENABLE, DONE, RESTART }

    @Volatile var step: Step = Step.IDLE
        private set

    @Volatile var target: Boolean = false
        private set

    /** Starts a switch; [lowLatency] is the mode to settle on. Only valid from IDLE or DONE. */
    @Synchronized
    fun begin(lowLatency: Boolean): Boolean {
        // A running or FAILED switch is refused; nothing here leaves FAILED, so no begin succeeds
        // after a failure.
        if (step != Step.IDLE && step != Step.DONE) return false
        target = lowLatency
        step = Step.DISABLING
        return true
    }

    /** Starts a switch settling on balanced. Only valid from IDLE. */
    @Synchronized
    fun begin(): Boolean {
        if (step != Step.IDLE) return false
        target = false
        step = Step.DISABLING
        return true
    }

    @Synchronized
    fun onEnabled(enable: Boolean, success: Boolean): Action = when (step) {
        Step.DISABLING -> when {
            // Only a successful disable advances; a failed call or an enable result while
            // disabling is terminal.
            success && !enable -> { step = Step.UPDATING; Action.SET_PARAMETERS }
            else -> fail()
        }
        Step.ENABLING -> when {
            success && enable -> { step = Step.DONE; Action.DONE }
            else -> fail()
        }
        else -> Action.NONE
    }

    @Synchronized
    fun onParametersUpdated(success: Boolean): Action = when {
        // Late or duplicate callbacks outside UPDATING return NONE and leave the step as it is.
        step != Step.UPDATING -> Action.NONE
        success -> { step = Step.ENABLING; Action.ENABLE }
        else -> fail()
    }

    @Synchronized
    fun onTimeout(): Action = when (step) {
        // In IDLE, DONE or FAILED a timeout returns NONE, so a stale timer cannot request a
        // restart.
        Step.DISABLING, Step.UPDATING, Step.ENABLING -> fail()
        else -> Action.NONE
    }

    private fun fail(): Action {
        step = Step.FAILED
        return Action.RESTART
    }

    companion object {
        // The event label for a switch outcome. Only DONE reports the target policy.
        fun churnEvent(action: Action, target: Boolean): String = when (action) {
            Action.DONE -> if (target) "boost_in_place" else "balanced_in_place"
            else -> "stack_enable"
        }

        /**
         * With no target given, a DONE action always reports balanced_in_place.
         */
        fun churnEvent(action: Action): String =
            churnEvent(action, target = false)
    }
}
