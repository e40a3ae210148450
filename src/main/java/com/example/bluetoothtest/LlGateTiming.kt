package com.example.bluetoothtest

/**
 * Timeouts, settle delays and retry/holdoff values of [LlProcedureGate], gathered in one place.
 *
 * `peripheralIntervalsAfterUpdate`/`peripheralMinHoldoffMs`: holdoff applied in peripheral mode
 * after a link update, as a number of connection intervals and as a minimum duration.
 *
 * `peripheralPhyMaxWaitMs`: upper bound of the PHY wait in peripheral mode.
 */
data class LlGateTiming(
    val mtuTimeoutMs: Long = 3000,
    val phyTimeoutMs: Long = 2500,
    val connTimeoutMs: Long = 1500,
    val discoveryTimeoutMs: Long = 6000,
    /** Settle delays applied after a procedure completes (timeout or explicit signal). */
    val settleAfterMtuMs: Long = 400,
    val settleAfterPhyMs: Long = 1500,
    val settleAfterConnMs: Long = 750,
    val settleAfterDiscoveryMs: Long = 200,
    val settleAfterRefusalMs: Long = 100,
    val retryDelayMs: Long = 750,
    val peripheralPhyMaxWaitMs: Long = 4000,
    val peripheralIntervalsAfterUpdate: Int = 3,
    val peripheralMinHoldoffMs: Long = 100,
    /** Cap on how long a running request may stay without a completion. */
    val stuckTtlMs: Long = 10_000
)
