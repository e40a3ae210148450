package com.example.bluetoothtest

import java.security.PrivateKey

/** Ephemeral key pair for one handshake; the public part is a 65-byte uncompressed point. */
class Bmh3Ephemeral(
    val publicBytes: ByteArray,
    internal val privateKey: PrivateKey,
) {
    /**
     * A leading 0x04 marks an uncompressed point: 1 + 32 + 32 = 65 bytes.
     */
    init {
        require(publicBytes.size == 65 && publicBytes[0] == 0x04.toByte())
    }
}
