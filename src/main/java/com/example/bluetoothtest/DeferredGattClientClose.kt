package com.example.bluetoothtest

/** Close waits for the disconnect callback (at most 2 s). */
data object DeferredGattClientClose : DevicePolicyEffect {
    /**
     * Stateless marker; this fixed text is its only content.
     */
    override fun describe() = "GATT client close() waits for the disconnect callback (at most 2 s)"
}
