/*
 * Holds the four fixed-size fields of a BWU1 type-2 frame and serialises them. Inputs are copied
 * in, sizes and the 0x04 point prefix are checked on construction, and every getter hands out a
 * fresh copy, so callers can never alter the stored bytes.
 */
package com.example.bluetoothtest

class Bwu1Frame2(
    ticket: ByteArray,
    ephemeral: ByteArray,
    nonce: ByteArray,
    pre: ByteArray
) {
    private val ticketBytes = ticket.copyOf()
    private val ephemeralBytes = ephemeral.copyOf()
    private val nonceBytes = nonce.copyOf()
    private val preBytes = pre.copyOf()

    init {
        needSize(ticketBytes, 8, "BWU1 ticket")
        needSize(ephemeralBytes, 65, "BWU1 e_G")
        needSize(nonceBytes, 32, "BWU1 n_G")
        needSize(preBytes, 16, "BWU1 pre")
        if (ephemeralBytes[0] != 0x04.toByte()) {
            fieldFail("BWU1 e_G is not an uncompressed point")
        }
    }

    val ticket: ByteArray get() = ticketBytes.copyOf()
    val ephemeral: ByteArray get() = ephemeralBytes.copyOf()
    val nonce: ByteArray get() = nonceBytes.copyOf()
    val pre: ByteArray get() = preBytes.copyOf()

    /**
     * Layout is magic, type byte 0x02, then 8 + 65 + 32 + 16 = 121 field bytes.
     */
    fun encode(): ByteArray = WifiWire.MAGIC_BWU1 + byteArrayOf(0x02) + ticket + ephemeral + nonce + pre
}
