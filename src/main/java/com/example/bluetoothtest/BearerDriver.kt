/*
 * Drives one WifiBearer: host or guest start, connect, a blocking prepare that may return a
 * failure, close and hand-off.
 */
package com.example.bluetoothtest

interface BearerDriver {
    val bearer: WifiBearer
    fun startHost(ssid: String, psk: String)
    fun connect(ipv4: ByteArray, port: Int)
    fun startGuest(ssid: String, psk: String, freqMhz: Int)
    @Throws(InterruptedException::class)
    fun prepare(): BearerFailure?
    fun close(reason: String)
    fun handOff(lossListener: (AwareDownReason) -> Unit): Boolean
}
