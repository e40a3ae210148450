package com.example.bluetoothtest

/**
 * Tunables that change how the connect loop drives one attempt.
 * [DEFAULT] uses the constructor defaults; [current] reads the live
 * [DebugTunables] values.
 */
data class ConnectRetryConfig(
    val fastFirstDial: Boolean = false,
    val fastFailRedialControl: Boolean = false,
    val stallRetryDials: Boolean = true,
    val stallRetryOwnBudget: Boolean = false,
    val setupRetryAclWait: Boolean = true,
    val setupStallMs: Long = 0L,
    val relayedBudgetFromHopAuth: Boolean = false,
    val unified: Boolean = false,
    val fastFirstRedial: Boolean = false,
) {
    /** Setup-stall guard: [setupStallMs] when positive, otherwise 3000 ms. */
    fun stallGuardMs(): Long = if (setupStallMs > 0) setupStallMs else 3000L

    companion object {
        /**
         * Built once from the constructor defaults, so it never reflects DebugTunables; its
         * setupStallMs of 0 gives a 3000 ms stall guard. current() reads the live values instead,
         * and each call is a fresh snapshot that later tunable changes do not reach.
         */
        val DEFAULT = ConnectRetryConfig()

        /** Reads the live [DebugTunables] fields. */
        fun current() = ConnectRetryConfig(
            fastFirstDial = DebugTunables.fastEstablishDials,
            fastFailRedialControl = DebugTunables.fastFailRedialAll,
            stallRetryDials = DebugTunables.stallRetryDials,
            stallRetryOwnBudget = DebugTunables.stallRetryOwnBudget,
            setupRetryAclWait = DebugTunables.setupRetryAclWait,
            setupStallMs = DebugTunables.setupStallMs,
            relayedBudgetFromHopAuth = DebugTunables.relayedBudgetFromHopAuth,
            unified = DebugTunables.unifiedConnectPolicy,
            fastFirstRedial = DebugTunables.fastFirstRedial,
        )
    }
}
