/*
 * Runs a signed ephemeral ECDH handshake between two mesh nodes. start builds a hello with a fresh
 * ephemeral key and a 32-byte nonce, signs it, and returns a PendingHandshake holding the
 * ephemeral key pair and the purpose. finish takes that pending state and the peer's hello, checks
 * the hello with verify, and derives two 32-byte directional session keys. Both sides must use the
 * same HandshakePurpose, because its signature context prefixes the signed bytes and its key
 * context feeds HKDF.
 */
package com.example.bluetoothtest

import java.security.SecureRandom
import javax.crypto.KeyAgreement

object MeshHandshake {
    const val NONCE_BYTES = 32

    fun start(
        identity: SigningIdentity,
        role: HandshakeRole,
        capabilities: NodeCapabilities,
        secureRandom: SecureRandom = SecureRandom(),
        purpose: HandshakePurpose = HandshakePurpose.LINK,
        buildTag: BuildTag? = null,
    ): PendingHandshake {
        val ephemeralKeyPair = generateEcKeyPair(secureRandom)
        // Stamp the build tag only on LINK hellos, and only when the tagged transport bit (0x80)
        // is not already set.
        val taggable = buildTag != null && purpose == HandshakePurpose.LINK &&
            capabilities.transportMask and 0x80 == 0
        // The nonce is a var because BuildTag.applyTo may replace it before signing.
        var nonce = ByteArray(NONCE_BYTES).also(secureRandom::nextBytes)
        var wireCaps = capabilities
        if (taggable) {
            nonce = BuildTag.applyTo(nonce, buildTag!!)
            wireCaps = capabilities.copy(transportMask = capabilities.transportMask or 0x80)
        }
        val unsigned = SignedHandshakeHello(
            role = role,
            nodeId = identity.nodeId,
            identityPublicKey = identity.publicKeyEncoded,
            ephemeralPublicKey = ephemeralKeyPair.public.encoded,
            nonce = nonce,
            capabilities = wireCaps,
            signature = ByteArray(0),
        )
        // The signature covers the purpose context plus the unsigned encoding, so a hello signed
        // for one purpose fails verify under another.
        val signature = identity.sign(purpose.signatureContext + HandshakeHelloCodec.encodeUnsigned(unsigned))
        return PendingHandshake(unsigned.copy(signature = signature), ephemeralKeyPair, purpose)
    }

    fun finish(local: PendingHandshake, remote: SignedHandshakeHello): MeshSessionKeys {
        // Two initiators or two responders are rejected here with IllegalArgumentException.
        require(local.hello.role != remote.role) { "Handshake peers must have opposite roles" }
        verify(remote, local.purpose)

        val remoteEphemeral = decodeEcPublicKey(remote.ephemeralPublicKey)
        val sharedSecret = KeyAgreement.getInstance("ECDH").run {
            init(local.ephemeralKeyPair.private)
            doPhase(remoteEphemeral, true)
            generateSecret()
        }

        // Ordering the hellos by role, not by local or remote, lets both sides build the same
        // transcript and salt.
        val initiator = if (local.hello.role == HandshakeRole.INITIATOR) local.hello else remote
        val responder = if (local.hello.role == HandshakeRole.RESPONDER) local.hello else remote
        val transcript = HandshakeHelloCodec.encode(initiator) + HandshakeHelloCodec.encode(responder)
        // The salt is the SHA-256 of the 64 bytes formed by the initiator nonce followed by the
        // responder nonce.
        val salt = sha256(initiator.nonce + responder.nonce)

        // The info binds the purpose and the transcript hash, so a change to either hello gives
        // different keys.
        val keyMaterial = hkdfSha256(
            inputKeyMaterial = sharedSecret,
            salt = salt,
            info = local.purpose.keyContext + sha256(transcript),
            outputBytes = 64,
        )
        sharedSecret.fill(0)
        val initiatorToResponder = keyMaterial.copyOfRange(0, 32)
        val responderToInitiator = keyMaterial.copyOfRange(32, keyMaterial.size)
        keyMaterial.fill(0)

        // The initiator gets bytes 0–31 first and bytes 32–63 second, and the responder gets them
        // swapped, so each side's first key equals the other side's second.
        return if (local.hello.role == HandshakeRole.INITIATOR) {
            MeshSessionKeys(remote.nodeId, initiatorToResponder, responderToInitiator)
        } else {
            MeshSessionKeys(remote.nodeId, responderToInitiator, initiatorToResponder)
        }
    }

    fun verify(hello: SignedHandshakeHello, purpose: HandshakePurpose = HandshakePurpose.LINK) {
        // Any nonce size other than 32 bytes is rejected before any key decoding.
        require(hello.nonce.size == NONCE_BYTES) { "Invalid handshake nonce" }
        // The claimed node ID must be the one derived from the sent identity key, so a hello
        // cannot pair another node's ID with its own key.
        require(NodeId.fromPublicKey(hello.identityPublicKey) == hello.nodeId) {
            "Node ID does not match its identity key"
        }
        val verification = decodeEcPublicKey(hello.identityPublicKey)
        // Blanking the signature rebuilds the exact bytes start signed, since start signed a hello
        // whose signature was empty.
        val unsigned = hello.copy(signature = ByteArray(0))
        val signed = purpose.signatureContext + HandshakeHelloCodec.encodeUnsigned(unsigned)
        // A failure throws IllegalArgumentException, and finish lets it propagate before any key
        // agreement.
        require(verifyEcdsa(verification, signed, hello.signature)) {
            "Handshake signature verification failed"
        }
    }
}
