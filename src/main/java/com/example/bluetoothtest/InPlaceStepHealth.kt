package com.example.bluetoothtest

/**
 * Per-process memory of whether an in-place switch timed out while disabling.
 *
 * In-memory only: once marked unreliable, the mark stays for the process's life.
 */
object InPlaceStepHealth {

    /** How to recover when an in-place switch times out mid-transition. */
    enum class Recovery {
        /** The normal restart. */
        RESTART,

        /** Timed out while disabling with [onTimeout]'s `enabled` set: re-enable the same set. */
        REENABLE_SAME_SET,
    }

    /**
     * Volatile so a mark set on the timeout thread is seen by threads calling skipBalanced.
     */
    @Volatile
    var unreliable = false
        private set

    /**
     * Decide the recovery for a timeout and, when it happened while disabling with
     * [enabled] set, mark this process as unreliable.
     */
    fun onTimeout(stepBefore: BalancedSwitchSteps.Step, enabled: Boolean): Recovery =
        if (enabled && stepBefore == BalancedSwitchSteps.Step.DISABLING) {
            // Only reset clears this, so later enabled switches skip the balanced path.
            unreliable = true
            Recovery.REENABLE_SAME_SET
        } else {
            // Not-enabled or other-step timeouts leave any earlier mark unchanged.
            Recovery.RESTART
        }

    /** True when [enabled] is set and this process has been marked unreliable. */
    fun skipBalanced(enabled: Boolean): Boolean = enabled && unreliable

    /** Clears the mark. */
    internal fun reset() {
        unreliable = false
    }
}
