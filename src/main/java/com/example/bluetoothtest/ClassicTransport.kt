package com.example.bluetoothtest

import java.util.UUID

data class ClassicTransport(
    val displayName: String,
    val serviceUuid: UUID
) {
    /**
     * Both ends must use this UUID. A peer listening under a different UUID will not be found.
     */
    companion object {
        /** Fixed service record the app listens on and connects to. */
        val APP_SERVICE = ClassicTransport(
            "Bluetooth Classic RFCOMM",
            UUID.fromString("c8d5a100-9f88-4f65-a03d-7f5a2fb921fa")
        )
    }
}
