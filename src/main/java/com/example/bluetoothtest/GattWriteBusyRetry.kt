package com.example.bluetoothtest

/**
 * Policy effect: a GATT write refused as busy is retried every [retryIntervalMs] for at most
 * [retryWindowMs] before the link fails.
 */
data class GattWriteBusyRetry(
    val retryWindowMs: Long,
    val retryIntervalMs: Long,
) : DevicePolicyEffect {
    override fun describe(): String =
        "retry a busy GATT write every $retryIntervalMs ms for at most $retryWindowMs ms"
}
