package com.example.bluetoothtest

/**
 * Decides when guidance about scanner registration churn is due.
 */
object ScanRestartHint {
    /** Enabled by default; it can only be switched off in debug builds. */
    @Volatile
    var enabled: Boolean = true
        set(value) { field = value || !BuildConfig.DEBUG }

    /** Pure trigger for deterministic unit coverage. */
    fun due(
        policy: PoolExhaustionPolicy = GattPoolBackoff.policy,
        on: Boolean = enabled,
    ): Boolean = on && policy.registrationGuidanceDue(PoolSource.SCANNER)
}
