package com.example.bluetoothtest

/**
 * After a client subscribed, no data write for [timeoutMs] is taken to mean that the stack drops this
 * connection's writes before they reach the app: the connection is cancelled and the server registered
 * again. Never applies once any data has arrived.
 */
data class GattServerFirstWriteWatch(val timeoutMs: Long) : DevicePolicyEffect {
    override fun describe(): String =
        "after a client subscribed, no data write for ${timeoutMs} ms means the stack drops this " +
            "connection's writes before the app: cancel the connection and register the server again " +
            "(never after any data arrived)"

    companion object {
        /**
         * Default 1.2 s without a data write after subscribe before cancelling and registering
         * again.
         */
        const val DEFAULT_TIMEOUT_MS: Long = 1_200L
    }
}
