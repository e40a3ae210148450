package com.example.bluetoothtest

/**
 * Policy effect of a scan entry: what the scanner does differently, in the entry's own words.
 */
data class ScanBehaviourEffect(val description: String) : DevicePolicyEffect {
    override fun describe(): String = description
}
