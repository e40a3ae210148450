/*
 * Builds, serializes and verifies a signed contact card that carries an identity public key, a
 * 33-byte compressed P-256 mailbox key and a creation time. create signs the unsigned body,
 * prefixed with CARD_CONTEXT, using the identity. encode appends a length-prefixed signature to
 * that body, and toText wraps the bytes as prefixed, unpadded URL-safe Base64. fromText and decode
 * reverse these steps and check sizes, the mailbox point and the signature before a card is built.
 * The private constructor means cards come only from create or from a decode that has passed
 * verification.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.security.PublicKey
import java.util.Base64

class ContactCard private constructor(
    val identityPublicKey: ByteArray,
    val mailboxPublic: ByteArray,
    val createdMs: Long,
    val signature: ByteArray
) {
    val nodeId: NodeId = NodeId.fromPublicKey(identityPublicKey)
    /**
     * Decoding is deferred until first use; decode has already rejected points that cannot be
     * decompressed.
     */
    val mailboxKey: PublicKey by lazy { P256Points.decompress(mailboxPublic) }

    fun encode(): ByteArray {
        // The signature covers exactly the bytes from unsigned, so decode can rebuild and verify
        // the same input.
        val unsigned = unsigned(identityPublicKey, mailboxPublic, createdMs)
        return unsigned + ByteArrayOutputStream().also {
            DataOutputStream(it).apply {
                // The 2-byte length must fall within 1..256 for decode to accept it.
                writeShort(signature.size)
                write(signature)
            }
        }.toByteArray()
    }

    fun toText(): String = TEXT_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(encode())

    /**
     * SHA-256 runs over the context, a 2-byte big-endian identity key length, the identity key and
     * the mailbox key, and the length prefix fixes where one key ends and the next begins.
     */
    fun safetyNumber(): String {
        val digest = sfSha256(
            StoreForwardFormat.SAFETY_CONTEXT +
                byteArrayOf((identityPublicKey.size ushr 8).toByte(), identityPublicKey.size.toByte()) +
                identityPublicKey +
                mailboxPublic
        )
        // The first 9 bytes, read as a positive number of up to 72 bits, are reduced mod 10^20; a
        // result of 42 is shown as "00000 00000 00000 00042".
        val number = java.math.BigInteger(1, digest.copyOf(9)).mod(BigInteger.TEN.pow(20))
        return number.toString().padStart(20, '0').chunked(5).joinToString(" ")
    }

    companion object {
        const val TEXT_PREFIX = "BCC1:"
        private const val MAX_KEY_BYTES = 512
        private const val MAX_SIGNATURE_BYTES = 256
        private val magic = "BCC1".toByteArray(Charsets.US_ASCII)

        fun create(identity: SigningIdentity, mailbox: MailboxKey, nowMs: Long): ContactCard {
            val mailboxPublic = mailbox.compressedPublic
            val unsigned = unsigned(identity.publicKeyEncoded, mailboxPublic, nowMs)
            val signature = identity.sign(StoreForwardFormat.CARD_CONTEXT + unsigned)
            return ContactCard(identity.publicKeyEncoded.copyOf(), mailboxPublic, nowMs, signature)
        }

        fun decode(bytes: ByteArray): ContactCard {
            // The size cap is checked before any parsing.
            require(bytes.size <= 2_048) { "Contact card is too large" }
            val input = DataInputStream(ByteArrayInputStream(bytes))
            val cardMagic = ByteArray(magic.size).also(input::readFully)
            require(cardMagic.contentEquals(magic)) { "Not a contact card" }
            require(input.readUnsignedByte() == 1) { "Unsupported contact card version" }
            val identityKeyLength = input.readUnsignedShort()
            require(identityKeyLength in 1..MAX_KEY_BYTES) { "Invalid contact card identity key" }
            val identityPublicKey = ByteArray(identityKeyLength).also(input::readFully)
            // The mailbox key has no length prefix and is always read as 33 bytes.
            val mailboxPublic = ByteArray(33).also(input::readFully)
            val createdMs = input.readLong()
            val signatureLength = input.readUnsignedShort()
            require(signatureLength in 1..MAX_SIGNATURE_BYTES) { "Invalid contact card signature" }
            val signature = ByteArray(signatureLength).also(input::readFully)
            // Trailing bytes are rejected here; input that is too short fails earlier with an
            // EOFException from the reads.
            require(input.available() == 0) { "Trailing contact card data" }

            // Rejects mailbox keys that are not valid compressed P-256 points.
            P256Points.decompress(mailboxPublic)
            val signedBytes = StoreForwardFormat.CARD_CONTEXT + unsigned(identityPublicKey, mailboxPublic, createdMs)
            require(verifyEcdsa(decodeEcPublicKey(identityPublicKey), signedBytes, signature)) {
                "Contact card signature verification failed"
            }
            return ContactCard(identityPublicKey, mailboxPublic, createdMs, signature)
        }

        fun fromText(text: String): ContactCard {
            // Whitespace is removed anywhere in the text, so wrapped or spaced text still parses.
            val compact = text.trim().filterNot(Char::isWhitespace)
            require(compact.startsWith(TEXT_PREFIX)) { "Contact card text must start with $TEXT_PREFIX" }
            return decode(Base64.getUrlDecoder().decode(compact.removePrefix(TEXT_PREFIX)))
        }

        /**
         * The layout is the magic, version byte 1, a 2-byte key length, the identity key, the
         * mailbox key, then an 8-byte big-endian timestamp.
         */
        private fun unsigned(identityPublicKey: ByteArray, mailboxPublic: ByteArray, createdMs: Long): ByteArray =
            ByteArrayOutputStream().also {
                DataOutputStream(it).apply {
                    write(magic)
                    writeByte(1)
                    writeShort(identityPublicKey.size)
                    write(identityPublicKey)
                    write(mailboxPublic)
                    writeLong(createdMs)
                }
            }.toByteArray()
    }
}
