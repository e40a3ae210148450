/*
 * Describes, as a device policy effect, how Classic connect handles a RuntimeException.
 */
package com.example.bluetoothtest

data object ClassicConnectRuntimeGuard : DevicePolicyEffect {
    override fun describe(): String =
        "Classic RFCOMM connect: RuntimeException/NPE becomes a failed attempt"
}
