/*
 * Plain holder of carrier fields; as a regular class it compares by reference.
 */
package com.example.bluetoothtest

class HandedCarrier(
    val id: Int,
    val bandVerified: Boolean,
    val channelMhz: Int?,
    val ticket: ByteArray,
    val bearer: WifiBearer = WifiBearer.AWARE,
    val band24Alone: Boolean = false,
)
