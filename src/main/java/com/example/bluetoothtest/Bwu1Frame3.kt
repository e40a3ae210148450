/*
 * Holds and serialises a BWU1 type-3 frame carrying e_H and n_H, with the same copy-in, size
 * check, prefix check and copy-out rules.
 */
package com.example.bluetoothtest

class Bwu1Frame3(
    ephemeral: ByteArray,
    nonce: ByteArray
) {
    private val ephemeralBytes = ephemeral.copyOf()
    private val nonceBytes = nonce.copyOf()

    init {
        needSize(ephemeralBytes, 65, "BWU1 e_H")
        needSize(nonceBytes, 32, "BWU1 n_H")
        if (ephemeralBytes[0] != 0x04.toByte()) {
            fieldFail("BWU1 e_H is not an uncompressed point")
        }
    }

    val ephemeral: ByteArray get() = ephemeralBytes.copyOf()
    val nonce: ByteArray get() = nonceBytes.copyOf()

    /**
     * Layout is magic, type byte 0x03, then 65 + 32 = 97 field bytes.
     */
    fun encode(): ByteArray = WifiWire.MAGIC_BWU1 + byteArrayOf(0x03) + ephemeral + nonce
}
