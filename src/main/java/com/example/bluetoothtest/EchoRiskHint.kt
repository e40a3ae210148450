package com.example.bluetoothtest

/**
 * Policy effect: one-time hint to use the earpiece or a headset when the
 * loudspeaker is used without an effective AEC.
 */
data object EchoRiskHint : DevicePolicyEffect {
    /**
     * Fixed text; as a data object there is exactly one instance.
     */
    override fun describe(): String = "one-time hint to use the earpiece or a headset on the loudspeaker without an effective AEC"
}
