package com.example.bluetoothtest

/** Output no-output + input-buffer starvation watchdog (logging). */
data object DecoderStallWatchdog : DevicePolicyEffect {
    /**
     * Stateless marker; this fixed text is its only content.
     */
    override fun describe() = "decoder no-output / input-starvation watchdog (logging)"
}
