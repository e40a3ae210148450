/*
 * Handshake side; wireValue is the role byte that HandshakeHelloCodec writes and matches.
 */
package com.example.bluetoothtest

enum class HandshakeRole(val wireValue: Int) {
    INITIATOR(1),
    RESPONDER(2)
}
