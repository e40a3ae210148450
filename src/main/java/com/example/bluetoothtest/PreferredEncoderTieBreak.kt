package com.example.bluetoothtest

/** Device policy effect: a matching encoder component wins ties. */
data object PreferredEncoderTieBreak : DevicePolicyEffect {
    /**
     * A fixed label; this object holds no state to describe.
     */
    override fun describe(): String = "encoder tie-break: matching component first"
}
