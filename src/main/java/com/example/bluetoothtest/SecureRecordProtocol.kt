/*
 * Frames a secure record with a fixed header of a 4-byte magic, a one-byte record type, an 8-byte
 * sequence number and a 4-byte ciphertext length. encodeHeader writes these fields in that order.
 * decodeHeader reads them back in the same order and rejects a wrong length, magic, type, sequence
 * or size before it builds a header.
 */
package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

internal object SecureRecordProtocol {
    private val magic = byteArrayOf('B'.code.toByte(), 'M'.code.toByte(), 'S'.code.toByte(), '1'.code.toByte())
    /**
     * The size is 4 magic + 1 type + 8 sequence + 4 length = 17 bytes, and decodeHeader accepts
     * only input of exactly this size.
     */
    const val HEADER_BYTES = 17

    fun encodeHeader(type: SecureRecordType, sequence: Long, ciphertextBytes: Int): ByteArray {
        val out = ByteArrayOutputStream(HEADER_BYTES)
        DataOutputStream(out).let {
            it.write(magic)
            it.writeByte(type.wireValue)
            it.writeLong(sequence)
            it.writeInt(ciphertextBytes)
        }
        return out.toByteArray()
    }

    fun decodeHeader(
        bytes: ByteArray,
        acceptStoreForward: Boolean = false,
        acceptDiscoveryOpening: Boolean = false,
        acceptRelaySetup: Boolean = false,
        acceptWifi: Boolean = false
    ): SecureRecordHeader {
        require(bytes.size == HEADER_BYTES) { "Invalid secure record header" }
        DataInputStream(bytes.inputStream()).let { input ->
            val actualMagic = ByteArray(magic.size)
            input.readFully(actualMagic)
            require(actualMagic.contentEquals(magic)) { "Invalid secure record magic" }
            val typeValue = input.readUnsignedByte()
            // A type matches only on its wireValue. STORE_FORWARD, DISCOVERY_OPENING, RELAY_SETUP
            // and BWF1 also need their accept flag, so with the defaults a byte of 11 fails as an
            // unknown type.
            val type = SecureRecordType.entries.firstOrNull {
                it.wireValue == typeValue && (
                    it != SecureRecordType.STORE_FORWARD || acceptStoreForward
                    ) && (
                        it != SecureRecordType.DISCOVERY_OPENING || acceptDiscoveryOpening
                    ) && (
                        it != SecureRecordType.RELAY_SETUP || acceptRelaySetup
                    ) && (
                        it != SecureRecordType.BWF1 || acceptWifi
                    )
            } ?: error("Unknown secure record type $typeValue")
            val sequence = input.readLong()
            // readLong is signed, so a sequence with its top bit set reads as negative and fails
            // here.
            require(sequence >= 0) { "Invalid secure record sequence" }
            // readInt is signed too, so a negative length falls outside the range below.
            val ciphertextBytes = input.readInt()
            // At least the 16-byte tag, at most the largest plaintext plus its tag.
            require(
                ciphertextBytes in 16..SecureRecordWriter.MAX_PLAINTEXT_BYTES + 16
            ) { "Invalid secure record size" }
            return SecureRecordHeader(type, sequence, ciphertextBytes)
        }
    }
}
