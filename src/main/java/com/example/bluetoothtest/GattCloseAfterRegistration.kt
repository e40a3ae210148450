package com.example.bluetoothtest

/**
 * Do not close a GATT client before its first callback; wait at most [maxWaitMs].
 */
data class GattCloseAfterRegistration(
    val maxWaitMs: Long,
) : DevicePolicyEffect {
    /**
     * For example, maxWaitMs 2000 reads "wait at most 2000 ms".
     */
    override fun describe(): String = "do not close a GATT client before its first callback; wait at most $maxWaitMs ms"
}
