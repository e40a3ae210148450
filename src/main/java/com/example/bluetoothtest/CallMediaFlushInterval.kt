package com.example.bluetoothtest

/**
 * Coalesces call media writes into one flush every [ms] milliseconds on the
 * given [transports].
 */
data class CallMediaFlushInterval(
    val transports: Set<BluetoothTransportOption>,
    val ms: Long,
) : DevicePolicyEffect {
    /**
     * The interval appears in raw milliseconds, with no unit conversion.
     */
    override fun describe(): String =
        "coalesce call media writes every $ms ms on ${label(transports)}"
}
