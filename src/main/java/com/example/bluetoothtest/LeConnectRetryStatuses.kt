package com.example.bluetoothtest

/**
 * Device policy effect that retries GATT connection-stage failures reporting one of the given
 * statuses.
 */
internal data class LeConnectRetryStatuses(
    val statuses: Set<Int>,
) : DevicePolicyEffect {
    /**
     * Sorted so the text does not depend on the set's iteration order.
     */
    override fun describe(): String =
        "retry GATT connection-stage failures with status ${statuses.sorted()}"
}
