package com.example.bluetoothtest

class Bmh3Result(
    val order: Bmh3Order,
    val peer: Bmh3Peer,
    // The two directional keys and the exporter. Wipe when unused.
    val sendKey: ByteArray,
    val receiveKey: ByteArray,
    val exporter: ByteArray,
    val tagMatched: Boolean,
    // Whether this phone's own advertisement was pseudonymous.
    val ownPseudonymous: Boolean = false,
    val ownSpki: ByteArray = ByteArray(0),
    val qrTagMatched: Boolean = false,
) {
    /** Zeroize the send, receive and exporter keys. */
    fun wipe() {
        // Zeroes the arrays in place, so anyone holding the same arrays also sees zeros
        // afterwards.
        sendKey.fill(0)
        receiveKey.fill(0)
        exporter.fill(0)
    }
}
