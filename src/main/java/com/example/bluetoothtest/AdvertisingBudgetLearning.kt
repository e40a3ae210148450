package com.example.bluetoothtest

/**
 * Device policy effect: the advertising-set budget is learned from start refusals.
 */
data object AdvertisingBudgetLearning : DevicePolicyEffect {
    /**
     * Carries no state, so the description is always the same sentence.
     */
    override fun describe() =
        "learn the advertising-set budget from start refusals; optional sets yield to the session-critical one"
}
