package com.example.bluetoothtest

/**
 * MWK1 frame: the magic followed by an 8-byte nonce.
 */
class Mwk1(nonce: ByteArray) {
    init {
        needSize(nonce, 8, "MWK1 nonce")
    }

    /**
     * This is a private copy, so later changes to the caller's array do not reach the frame.
     */
    private val nonceBytes: ByteArray = nonce.copyOf()

    val nonce: ByteArray get() = nonceBytes.copyOf()

    fun encode(): ByteArray = WifiWire.MAGIC_MWK1 + nonce
}
