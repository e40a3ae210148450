/*
 * Serializes signed handshake hello messages to a binary frame and parses them back.
 * encodeUnsigned produces everything except the signature: a marker, the role byte, a 16-byte node
 * id, two length-prefixed public keys, a 32-byte nonce and the capabilities encoding. encode then
 * appends a length-prefixed signature to those bytes. decode reads the same fields in the same
 * order, checks each length against its limit, and allows no trailing bytes.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object HandshakeHelloCodec {
    private val magic = byteArrayOf('B'.code.toByte(), 'M'.code.toByte(), 'H'.code.toByte(), '2'.code.toByte())
    private const val MAX_KEY_BYTES = 512
    private const val MAX_SIGNATURE_BYTES = 256

    fun encode(value: SignedHandshakeHello): ByteArray = ByteArrayOutputStream().also { output ->
        DataOutputStream(output).use { stream ->
            stream.write(encodeUnsigned(value))
            // This check runs after the unsigned part is written, but a failure still throws
            // before any bytes are returned.
            require(value.signature.size in 1..MAX_SIGNATURE_BYTES) { "Invalid handshake signature length" }
            stream.writeShort(value.signature.size)
            stream.write(value.signature)
        }
    }.toByteArray()

    /**
     * encode emits exactly these bytes first, so this output is the prefix that sits in front of
     * the signature on the wire.
     */
    internal fun encodeUnsigned(value: SignedHandshakeHello): ByteArray = ByteArrayOutputStream().also { output ->
        DataOutputStream(output).use { stream ->
            require(value.identityPublicKey.size in 1..MAX_KEY_BYTES)
            require(value.ephemeralPublicKey.size in 1..MAX_KEY_BYTES)
            require(value.nonce.size == 32)
            stream.write(magic)
            stream.writeByte(value.role.wireValue)
            stream.write(value.nodeId.toByteArray())
            stream.writeShort(value.identityPublicKey.size)
            stream.write(value.identityPublicKey)
            stream.writeShort(value.ephemeralPublicKey.size)
            stream.write(value.ephemeralPublicKey)
            stream.write(value.nonce)
            stream.write(NodeCapabilitiesCodec.encode(value.capabilities))
        }
    }.toByteArray()

    fun decode(bytes: ByteArray): SignedHandshakeHello {
        val input = DataInputStream(ByteArrayInputStream(bytes))
        val received = ByteArray(magic.size)
        input.readFully(received)
        require(received.contentEquals(magic)) { "Invalid handshake message" }
        val role = when (input.readUnsignedByte()) {
            HandshakeRole.INITIATOR.wireValue -> HandshakeRole.INITIATOR
            HandshakeRole.RESPONDER.wireValue -> HandshakeRole.RESPONDER
            else -> error("Invalid handshake role")
        }
        val nodeIdBytes = ByteArray(16)
        input.readFully(nodeIdBytes)
        val nodeId = NodeId.fromBytes(nodeIdBytes)
        val identityKey = input.readBoundedBytes(MAX_KEY_BYTES, "identity key")
        val ephemeralKey = input.readBoundedBytes(MAX_KEY_BYTES, "ephemeral key")
        val nonce = ByteArray(32)
        input.readFully(nonce)
        // Capabilities are read as exactly 7 bytes, so NodeCapabilitiesCodec.encode must produce 7
        // bytes or the signature field misaligns.
        val capabilities = ByteArray(7).also(input::readFully)
            .let(NodeCapabilitiesCodec::decode)
        val signature = input.readBoundedBytes(MAX_SIGNATURE_BYTES, "signature")
        // ByteArrayInputStream reports exactly the unread count, so any byte after the signature
        // fails here.
        require(input.available() == 0) { "Trailing handshake data" }
        return SignedHandshakeHello(
            role = role,
            nodeId = nodeId,
            identityPublicKey = identityKey,
            ephemeralPublicKey = ephemeralKey,
            nonce = nonce,
            capabilities = capabilities,
            signature = signature,
        )
    }

    private fun DataInputStream.readBoundedBytes(maxBytes: Int, label: String): ByteArray {
        // The unsigned two-byte prefix allows 0..65535, and zero or anything above the cap is
        // rejected before allocation. For example, a key length of 600 exceeds 512.
        val length = readUnsignedShort()
        require(length in 1..maxBytes) { "Invalid $label length" }
        return ByteArray(length).also(::readFully)
    }
}
