/*
 * Turns a route withdrawal reason into one byte and back, rejecting other lengths and unknown
 * values.
 */
package com.example.bluetoothtest

object StreamRouteControlProtocol {
    fun encode(reason: StreamRouteWithdrawal): ByteArray =
        byteArrayOf(reason.wireValue.toByte())

    fun decode(payload: ByteArray): StreamRouteWithdrawal {
        require(payload.size == 1) { "Invalid route-control message length" }
        // Masking reads the byte as 0..255, so wire values above 127 still match.
        val value = payload[0].toInt() and 0xff
        return StreamRouteWithdrawal.entries.firstOrNull { it.wireValue == value }
            ?: error("Unknown route withdrawal $value")
    }
}
