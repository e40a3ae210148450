package com.example.bluetoothtest

/**
 * Policy effect: the stack itself requests ATT MTU [mtu] on the first exchange.
 */
data class GattMtuStackForced(val mtu: Int) : DevicePolicyEffect {
    /**
     * This only describes the effect; mtu is printed as given.
     */
    override fun describe(): String =
        "stack requests ATT MTU $mtu on the first exchange (reported in the LE link line)"
}
