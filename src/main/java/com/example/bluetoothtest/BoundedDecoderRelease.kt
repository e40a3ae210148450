package com.example.bluetoothtest

/** Bounds decoder release to at most [timeoutMs]. */
data class BoundedDecoderRelease(
    val timeoutMs: Long,
) : DevicePolicyEffect {
    /**
     * Reports the timeout exactly as given; nonpositive values aren't rejected here.
     */
    override fun describe(): String = "decoder release bounded to $timeoutMs ms"
}
