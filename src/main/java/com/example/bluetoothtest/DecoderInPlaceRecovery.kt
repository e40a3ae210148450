package com.example.bluetoothtest

/** recreate the call video decoder in place a bounded number of times */
data class DecoderInPlaceRecovery(val maxAttempts: Int) : DevicePolicyEffect {
    /**
     * The text echoes maxAttempts; this class does no counting itself.
     */
    override fun describe() = "recreate the call video decoder in place up to $maxAttempts times"
}
