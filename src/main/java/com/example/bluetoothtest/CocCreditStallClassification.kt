package com.example.bluetoothtest

/**
 * Policy effect: classify a CoC writer with no acknowledged progress as a credit stall
 * (see [CocCreditStall]).
 */
data object CocCreditStallClassification : DevicePolicyEffect {
    /**
     * Only display text; the thresholds are in CocCreditStall.
     */
    override fun describe(): String = "classify a CoC writer with no acknowledged progress as a credit stall"
}
