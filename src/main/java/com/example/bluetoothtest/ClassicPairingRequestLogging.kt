package com.example.bluetoothtest

/**
 * Policy effect: pairing requests and bond changes are logged while a Classic connect runs.
 */
data object ClassicPairingRequestLogging : DevicePolicyEffect {
    override fun describe(): String =
        "log pairing requests and bond state changes during Classic connects; never act on them"
}
