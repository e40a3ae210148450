package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException

/**
 * What the two sides of a BMH3 handshake share: the running transcript, the ephemeral key
 * agreement and key schedule, the 8-byte message header, and the sealed identity block each side
 * proves itself with.
 *
 * Header: "BMH3", version, purpose, message number, flags.
 *
 * Block ([Bmh3Wire.BLOCK_BYTES]): SPKI (91) | capabilities (7) | extension area (112) |
 * 4 reserved zero bytes | signature (64, raw r‖s) | finished MAC (32). The signature covers the
 * transcript hash up to and including the block's fields before it, under the signer's
 * [role]; the MAC, keyed from the handshake secret, covers the same plus the signature.
 */
abstract class Bmh3Party(
    protected val config: Bmh3Config,
    private val role: String,
) {
    /** The order the handshake settled on; null until message one or two decided it. */
    protected var order: Bmh3Order? = null

    /** This side's ephemeral key pair. */
    protected lateinit var ephemeral: Bmh3Ephemeral

    /** The identity this side shows: its real one unless a stranger presentation replaced it. */
    protected var presented: Bmh3Presentation = config.real

    /** The other side, once its block opened. */
    protected var peer: Bmh3Peer? = null

    /** The finished session; null until the handshake completes. */
    protected var result: Bmh3Result? = null

    /** Initiator-to-responder handshake key; sealed block of message three. */
    protected var keyHsI2r = ByteArray(0)

    /** Responder-to-initiator handshake key; sealed block of message two or four. */
    protected var keyHsR2i = ByteArray(0)

    private val transcript = ByteArrayOutputStream()
    private var handshakeSecret = ByteArray(0)

    /** Adds [bytes] to the transcript both sides hash. */
    protected fun append(bytes: ByteArray) {
        transcript.write(bytes)
    }

    /** The 8-byte header of message [number] with [flags]. */
    protected fun header(number: Int, flags: Int): ByteArray =
        Bmh3Wire.MAGIC + byteArrayOf(
            Bmh3Wire.VERSION.toByte(),
            config.purpose.wire.toByte(),
            number.toByte(),
            flags.toByte(),
        )

    /** Checks the header of [message] for message [number] and returns its flags. */
    protected fun parseHeader(message: ByteArray, number: Int): Int {
        if (message.size < Bmh3Wire.HEADER_BYTES || !Bmh3Wire.isBmh3(message)) throw Bmh3Failure("magic")
        if (message[4].toInt() and 0xff != Bmh3Wire.VERSION) throw Bmh3Failure("version")
        // A handshake of one purpose never completes as another.
        if (message[5].toInt() and 0xff != config.purpose.wire) throw Bmh3Failure("purpose")
        if (message[6].toInt() and 0xff != number) throw Bmh3Failure("message number")
        return message[7].toInt() and 0xff
    }

    /**
     * Agrees on the shared secret with [peerEphemeral] and derives the two handshake keys from
     * it and the transcript so far (both cleartext messages).
     */
    protected fun deriveHandshakeKeys(peerEphemeral: ByteArray) {
        val shared = Bmh3Crypto.agree(ephemeral.privateKey, peerEphemeral)
        handshakeSecret = Bmh3Crypto.extract(Bmh3Crypto.th(config.purpose, transcript.toByteArray()), shared)
        shared.fill(0)
        keyHsI2r = Bmh3Crypto.label(config.purpose, handshakeSecret, "hs i2r")
        keyHsR2i = Bmh3Crypto.label(config.purpose, handshakeSecret, "hs r2i")
    }

    /** Seals one block; each handshake key seals exactly one block, so the nonce stays fixed. */
    protected fun seal(key: ByteArray, header: ByteArray, block: ByteArray): ByteArray =
        MeshAead.encrypt(key, 0L, block, header)

    /** Opens one sealed block; a failed tag is a [Bmh3Failure]. */
    protected fun unseal(key: ByteArray, header: ByteArray, sealed: ByteArray): ByteArray {
        if (sealed.size != Bmh3Wire.BLOCK_BYTES + MeshAead.TAG_BYTES) throw Bmh3Failure("sealed block length")
        return try {
            MeshAead.decrypt(key, 0L, sealed, header)
        } catch (error: GeneralSecurityException) {
            throw Bmh3Failure("block tag")
        }
    }

    /** This side's identity block, bound to the transcript and [header] of the message carrying it. */
    protected fun buildBlock(header: ByteArray, extensions: Bmh3Extensions): ByteArray {
        val shown = presented
        // Link-level markers come from the configuration unless the caller set them.
        val ext = Bmh3Extensions(
            opening = extensions.opening,
            intent = extensions.intent,
            buildTag = extensions.buildTag ?: config.buildTag,
            pseudonym = extensions.pseudonym || shown.pseudonym,
            relaySeek = extensions.relaySeek ?: config.relaySeek,
            wifi = extensions.wifi || config.wifiMarker,
        )
        val fields = shown.identity.publicKeyEncoded +
            NodeCapabilitiesCodec.encode(shown.capabilities) +
            ext.encodeArea() +
            ByteArray(RESERVED_BYTES)
        val signature = Bmh3Crypto.derToRaw(shown.identity.sign(signed(role, header, fields)))
        return fields + signature + finishedMac(role, header, fields + signature)
    }

    /**
     * Opens the other side's block from message [number]: checks its key, signature under
     * [peerRole] and MAC, and which extensions that message may carry in [order].
     */
    protected fun openBlock(
        header: ByteArray,
        block: ByteArray,
        peerRole: String,
        number: Int,
        order: Bmh3Order,
    ): Bmh3Peer {
        if (block.size != Bmh3Wire.BLOCK_BYTES) throw Bmh3Failure("block length")
        val spki = block.copyOf(Bmh3Wire.SPKI_BYTES)
        if (!Bmh3Crypto.isCanonicalSpki(spki)) throw Bmh3Failure("peer key")
        var at = Bmh3Wire.SPKI_BYTES
        val capabilities = try {
            NodeCapabilitiesCodec.decode(block.copyOfRange(at, at + NodeCapabilitiesCodec.ENCODED_BYTES))
        } catch (error: IllegalArgumentException) {
            throw Bmh3Failure("capabilities")
        }
        at += NodeCapabilitiesCodec.ENCODED_BYTES
        val extensions = Bmh3Extensions.parse(block.copyOfRange(at, at + Bmh3Wire.EXTENSION_BYTES))
        at += Bmh3Wire.EXTENSION_BYTES
        if (block.copyOfRange(at, at + RESERVED_BYTES).any { it != 0.toByte() }) throw Bmh3Failure("reserved block bytes")
        at += RESERVED_BYTES
        val fields = block.copyOf(at)
        val signature = block.copyOfRange(at, at + Bmh3Wire.SIGNATURE_BYTES)
        val mac = block.copyOfRange(at + Bmh3Wire.SIGNATURE_BYTES, block.size)
        if (!Bmh3Crypto.constantTimeEquals(mac, finishedMac(peerRole, header, fields + signature))) {
            throw Bmh3Failure("finished mac")
        }
        val verified = try {
            verifyEcdsa(decodeEcPublicKey(spki), signed(peerRole, header, fields), Bmh3Crypto.rawToDer(signature))
        } catch (error: GeneralSecurityException) {
            false
        }
        if (!verified) throw Bmh3Failure("signature")
        // Intent travels only where the initiator reveals first; openings only from the responder.
        if (extensions.intent != null && !(number == 3 && order == Bmh3Order.I_FIRST)) {
            throw Bmh3Failure("intent out of place")
        }
        if (extensions.opening != null && peerRole != RESPONDER) throw Bmh3Failure("opening out of place")
        return Bmh3Peer(spki, NodeId.fromPublicKey(spki), capabilities, extensions)
    }

    /**
     * Derives the session from the whole transcript: the keys for each direction (this side's
     * send key is the one in its own direction) and an exporter.
     */
    protected fun finishSession(
        peer: Bmh3Peer,
        order: Bmh3Order,
        initiator: Boolean,
        tagMatched: Boolean,
        qrTagMatched: Boolean = false,
    ): Bmh3Result {
        val master = Bmh3Crypto.extract(Bmh3Crypto.th(config.purpose, transcript.toByteArray()), handshakeSecret)
        val i2r = Bmh3Crypto.label(config.purpose, master, "ap i2r")
        val r2i = Bmh3Crypto.label(config.purpose, master, "ap r2i")
        val exporter = Bmh3Crypto.label(config.purpose, master, "exporter")
        master.fill(0)
        // The handshake secrets are done with once the session keys exist.
        handshakeSecret.fill(0)
        keyHsI2r.fill(0)
        keyHsR2i.fill(0)
        return Bmh3Result(
            order = order,
            peer = peer,
            sendKey = if (initiator) i2r else r2i,
            receiveKey = if (initiator) r2i else i2r,
            exporter = exporter,
            tagMatched = tagMatched,
            ownPseudonymous = presented.pseudonym,
            ownSpki = presented.identity.publicKeyEncoded,
            qrTagMatched = qrTagMatched,
        )
    }

    private fun signed(signer: String, header: ByteArray, fields: ByteArray): ByteArray =
        Bmh3Crypto.signatureContext(
            config.purpose,
            signer,
            Bmh3Crypto.th(config.purpose, transcript.toByteArray() + header + fields),
        )

    private fun finishedMac(signer: String, header: ByteArray, signedBlock: ByteArray): ByteArray =
        Bmh3Crypto.hmac(
            Bmh3Crypto.label(config.purpose, handshakeSecret, "finished $signer"),
            Bmh3Crypto.th(config.purpose, transcript.toByteArray() + header + signedBlock),
        )

    private companion object {
        const val RESERVED_BYTES = 4
        const val RESPONDER = "Responder"
    }
}
