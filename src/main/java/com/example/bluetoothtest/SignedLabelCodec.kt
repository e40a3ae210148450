package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

/**
 * Encodes, signs, decodes and verifies labels, and packs and splits the label
 * container on the wire.
 *
 * Every length read from peer bytes is checked before it is used.
 */
object SignedLabelCodec {

    /** Wire version. */
    const val VERSION: Int = 1

    /** Magic for the envelope's signed part. */
    private val MAGIC = "BNL1".toByteArray(Charsets.US_ASCII)

    /** Magic for the container a label set travels in. */
    private val CONTAINER_MAGIC = "BLB1".toByteArray(Charsets.US_ASCII)

    /**
     * Domain separation prefix, prepended to the signed bytes, so a signature
     * over a label is accepted only as a signature over a label.
     */
    val DOMAIN: ByteArray = "BluetoothVideoMesh/Label/1".toByteArray(Charsets.US_ASCII) + 0

    /**
     * The text length goes on the wire as one unsigned byte, so this limit must stay at 255 or
     * below. The signature length is written as a short.
     */
    const val MAX_TEXT_BYTES = 64
    const val MAX_SIGNATURE_BYTES = 256

    /** Largest number of labels in one container. */
    const val MAX_LABELS = 3

    /** Upper bound on the encoded subject public key. */
    const val MAX_SPKI_BYTES = 512

    /** The signed part of a label: everything except the signature. */
    fun signedPart(kind: Int, spki: ByteArray, sequence: Long,
                   binding: LabelBinding, text: String): ByteArray {
        val textBytes = text.toByteArray(Charsets.UTF_8)
        require(spki.size in 1..MAX_SPKI_BYTES) { "SPKI length" }
        require(textBytes.size in 1..MAX_TEXT_BYTES) { "text length" }
        // The sequence is written as 32 bits. For example, 0xFFFFFFFF is written as the int -1,
        // and decode masks it back to 4294967295.
        require(sequence in 0..0xFFFFFFFFL) { "sequence" }
        require(binding.type == 1 ||
                binding.type == 2) { "binding type" }
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            write(MAGIC)
            writeByte(VERSION)
            writeByte(kind)
            writeShort(spki.size)
            write(spki)
            writeInt(sequence.toInt())
            writeByte(binding.type)
            // Decode reads the binding as two longs, so these bytes must be exactly 16, laid out
            // high half first.
            write(binding.bytes())
            writeByte(textBytes.size)
            write(textBytes)
        }
        return out.toByteArray()
    }

    /** Signs and encodes a label. */
    fun sign(identity: SigningIdentity, kind: LabelKind, binding: LabelBinding,
             text: String, sequence: Long = 0): ByteArray {
        // The normalized text is what gets signed and carried, and verify checks that form.
        val normalized = LabelText.normalize(kind, text)
        val signed = signedPart(kind.wireValue, identity.publicKeyEncoded,
            sequence, binding, normalized)
        // DOMAIN is part of the signed input only; it never goes on the wire. Verify prepends the
        // same bytes.
        val signature = identity.sign(DOMAIN + signed)
        // Decode accepts only 1 to MAX_SIGNATURE_BYTES, so a longer signature would produce an
        // envelope no peer can read.
        require(signature.size in 1..MAX_SIGNATURE_BYTES) { "signature length" }
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            write(signed)
            writeShort(signature.size)
            write(signature)
        }
        return out.toByteArray()
    }

    /** Parses one envelope. Throws [LabelRejected] on anything malformed. */
    fun decode(encoded: ByteArray): SignedLabel {
        val input = DataInputStream(ByteArrayInputStream(encoded))
        fun fail(why: String): Nothing = throw LabelRejected(why)
        try {

        val magic = ByteArray(4)
        input.readFully(magic)
        if (!magic.contentEquals(MAGIC)) fail("magic")
        if (input.readUnsignedByte() != VERSION) fail("version")
        val kind = input.readUnsignedByte()

        val spkiLength = input.readUnsignedShort()
        // This must match the range signedPart enforces, or locally signed labels would be
        // refused.
        if (spkiLength !in 1..MAX_SPKI_BYTES) fail("spki length")
        val spki = ByteArray(spkiLength).also { input.readFully(it) }

        val sequence = input.readInt().toLong() and 0xFFFFFFFFL
        val bindingType = input.readUnsignedByte()
        if (bindingType != 1 &&
            bindingType != 2) fail("binding type")
        val binding = LabelBinding(bindingType,
            UUID(input.readLong(), input.readLong()))

        val textLength = input.readUnsignedByte()
        if (textLength !in 1..MAX_TEXT_BYTES) fail("text length")
        val textBytes = ByteArray(textLength).also { input.readFully(it) }

        // Everything signed is everything read so far, and every one of those
        // bytes was bounds-checked before it was taken.
        val signedBytes = encoded.copyOf(encoded.size - input.available())

        val signatureLength = input.readUnsignedShort()
        if (signatureLength !in 1..MAX_SIGNATURE_BYTES) fail("signature length")
        val signature = ByteArray(signatureLength).also { input.readFully(it) }

        // Anything after the signature is rejected, so one signature matches exactly one byte
        // string.
        if (input.available() != 0) fail("trailing bytes")

        val text = try {
            // A fresh decoder reports malformed input instead of replacing it, so invalid UTF-8 is
            // rejected rather than turned into U+FFFD.
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(textBytes)).toString()
        } catch (e: Throwable) {
            fail("utf8")
        }

        return SignedLabel(kind, spki, sequence, binding, text, signature,
            encoded.copyOf(), signedBytes)
        } catch (e: EOFException) {
            fail("truncated")
        }
    }

    /**
     * Verifies an authenticated label against the expected signer and binding.
     *
     * The signer is derived from the key the label itself carries, so the wire
     * cannot assert an identity it does not hold the key for.
     */
    fun verify(label: SignedLabel, expectedSigner: NodeId,
               expectedBinding: LabelBinding): LabelKind {
        // The kind is checked before any hashing or key work.
        val kind = label.kind ?: throw LabelRejected("unknown kind")

        // The node id is the first 16 bytes of SHA-256 over the SPKI bytes exactly as carried.
        val signer = NodeId.fromBytes(
            MessageDigest.getInstance("SHA-256")
                .digest(label.spki).copyOf(16))
        if (signer != expectedSigner) throw LabelRejected("signer")

        // Any failure to parse the key, or any exception during verification, is reported as a
        // rejection and never escapes as another error.
        val key = runCatching { decodeEcPublicKey(label.spki) }
            .getOrElse { throw LabelRejected("key") }
        val ok = runCatching {
            verifyEcdsa(key, DOMAIN + label.signedBytes, label.signature)
        }.getOrDefault(false)
        if (!ok) throw LabelRejected("signature")

        if (label.binding != expectedBinding) throw LabelRejected("binding")

        LabelText.rejection(kind, label.text)?.let {
            throw LabelRejected("text $it")
        }
        return kind
    }

    // --- Container: how a set of labels travels together ---

    /** Packs a set of signed labels into one payload. */
    fun encodeContainer(labels: List<ByteArray>): ByteArray {
        // The count is written as one byte.
        require(labels.size <= MAX_LABELS) { "Too many labels" }
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            write(CONTAINER_MAGIC)
            writeByte(labels.size)
            for (label in labels) {
                // Each length is written as an unsigned short, so a label must be 1 to 65535
                // bytes.
                require(label.size in 1..0xFFFF)
                writeShort(label.size)
                write(label)
            }
        }
        return out.toByteArray()
    }

    /** The number of labels a payload carries, or null if it is not a container. */
    fun decodeContainerCountOrNull(payload: ByteArray): Int? =
        runCatching { decodeContainer(payload).size }.getOrNull()

    /**
     * Parses a container and returns its envelopes.
     *
     * Rejects truncation, an oversized count and trailing bytes.
     */
    fun decodeContainer(payload: ByteArray): List<ByteArray> {
        val input = DataInputStream(ByteArrayInputStream(payload))
        fun fail(why: String): Nothing = throw LabelRejected("container $why")

        val magic = runCatching { ByteArray(4).also { input.readFully(it) } }
            .getOrElse { throw LabelRejected("container") }
        if (!magic.contentEquals(CONTAINER_MAGIC)) fail("magic")

        val count = runCatching { input.readUnsignedByte() }
            .getOrElse { throw LabelRejected("container") }
        // A count of zero passes and yields an empty list.
        if (count > MAX_LABELS) fail("count")

        val labels = ArrayList<ByteArray>(count)
        repeat(count) {
            val length = runCatching { input.readUnsignedShort() }
                .getOrElse { fail("truncated") }
            // The length is at most 65535, so one allocation here is bounded.
            labels += runCatching { ByteArray(length).also { input.readFully(it) } }
                .getOrElse { fail("truncated") }
        }
        if (input.available() != 0) fail("trailing bytes")
        return labels
    }
}
