/*
 * Pairs a Wi-Fi bearer with whether the local side is host.
 */
package com.example.bluetoothtest

data class RoleTuple(val bearer: WifiBearer, val localIsHost: Boolean)
