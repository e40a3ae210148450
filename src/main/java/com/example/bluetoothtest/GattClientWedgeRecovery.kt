package com.example.bluetoothtest

/**
 * A busy write with nothing in flight marks a wedged client: the link ends at
 * once, unless another local holder exists, in which case it retries every
 * [stepMs] up to [waitForOtherHolderMs].
 */
data class GattClientWedgeRecovery(
    val waitForOtherHolderMs: Long,
    val stepMs: Long,
) : DevicePolicyEffect {
    /**
     * The text interpolates the field values, so it always matches the configured step and limit.
     */
    override fun describe(): String =
        "busy write with nothing in flight = wedged client: end the link at once; " +
            "with another local holder retry every $stepMs ms up to $waitForOtherHolderMs ms"
}
