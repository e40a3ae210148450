package com.example.bluetoothtest

/**
 * MWA1 frame: the magic, an 8-byte nonce and a big-endian port.
 */
class Mwa1(nonce: ByteArray, val port: Int) {
    init {
        needSize(nonce, 8, "MWA1 nonce")
        needRange(port, 1..65535, "MWA1 port")
    }

    /**
     * The copy is taken after validation, and the getter returns copies, so callers cannot alter
     * the frame.
     */
    private val nonceBytes: ByteArray = nonce.copyOf()

    val nonce: ByteArray get() = nonceBytes.copyOf()

    /**
     * The port is sent high byte first: 8080 encodes as 0x1F 0x90.
     */
    fun encode(): ByteArray = WifiWire.MAGIC_MWA1 + nonce +
        byteArrayOf((port ushr 8).toByte(), (port and 0xFF).toByte())
}
