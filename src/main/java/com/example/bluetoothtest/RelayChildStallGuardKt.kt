@file:JvmName("RelayChildStallGuardKt")

package com.example.bluetoothtest

/**
 * True when a setup failure should feed the establish-failure holdoff -- a stall that happened
 * before the hop was authenticated.
 */
internal fun isRelayStallEstablishmentFailure(stalled: Boolean, hopAuthenticated: Boolean): Boolean =
    stalled && !hopAuthenticated
