package com.example.bluetoothtest

/**
 * Whether the title set may start, decided from its inputs alone so it can be tested
 * without a live probe.
 *
 * Skips when the device policy forbids the set, when the budget gives a reason to skip,
 * or when a known probe result [freeSets] is below [minFree]. An unknown probe result
 * (null) does not block the start.
 */
object TitleAdvertisingDecision {

    sealed class Outcome {
        data object Start : Outcome()
        data class Skip(val reason: String) : Outcome()
    }

    fun decide(
        policyAllows: Boolean,
        freeSets: Int?,
        minFree: Int = 2,
        /**
         * The shared budget's reason to skip the title set, or null when it has none
         * (or the budget is off).
         */
        budgetSkip: String? = null,
    ): Outcome = when {
        // Order sets the reason: device policy wins over the budget, the budget over the probe.
        !policyAllows -> Outcome.Skip("device_policy")
        budgetSkip != null -> Outcome.Skip(budgetSkip)
        // For example freeSets 1 with minFree 2 gives "probe_found_1"; null never skips.
        freeSets != null && freeSets < minFree -> Outcome.Skip("probe_found_$freeSets")
        else -> Outcome.Start
    }
}
