package com.example.bluetoothtest

/**
 * Approximates the 4 GB memory tier by tightening the bounded sender queue and
 * lag cap.
 */
data object MemoryTierSizing : DevicePolicyEffect {
    /**
     * Kept in step with MemoryTierPolicy.sizing and its TIGHT_* constants.
     */
    override fun describe() =
        "4 MiB sender queue and lag cap 8 on the 4 GB limiter tier and on " +
            "low-RAM phones below 3200 MiB"
}
