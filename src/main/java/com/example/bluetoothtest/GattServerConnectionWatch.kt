package com.example.bluetoothtest

/**
 * After a client connects, a PHY read left unanswered for [timeoutMs] is taken to mean that the stack
 * lost the GATT server's connection record: the connection is cancelled and the server registered again.
 */
data class GattServerConnectionWatch(val timeoutMs: Long) : DevicePolicyEffect {
    override fun describe(): String =
        "after a client connects, a PHY read unanswered for ${timeoutMs} ms means the stack lost the " +
            "server's connection record: cancel the connection and register the server again"

    companion object {
        /**
         * Default 400 ms for the unanswered PHY read before cancelling and registering again.
         */
        const val DEFAULT_TIMEOUT_MS: Long = 400L
    }
}
