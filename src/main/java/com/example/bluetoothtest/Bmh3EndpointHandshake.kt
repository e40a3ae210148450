/*
 * Runs the BMH3 handshake as initiator or responder over a record channel built on the Bluetooth
 * link, wrapping the caller's peer callback so the peer's fingerprint is captured just before the
 * caller's own check runs. When the driver returns, session() combines the result and that
 * fingerprint into an EndToEndVideoSession. It adds reveal state only when either side was
 * pseudonymous, and a renewal key only when both sides' capabilities show signing. It then wipes
 * the result. If the driver returns without ever calling the callback, the missing fingerprint
 * raises IllegalArgumentException.
 */
package com.example.bluetoothtest

import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException

/**
 * Runs the BMH3 handshake for an end-to-end session, fingerprints the admitted peer, and wraps
 * the derived keys in an [EndToEndVideoSession].
 */
object Bmh3EndpointHandshake {
    /** Runs the BMH3 handshake as initiator over [link]. */
    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun initiate(
        link: SecureBluetoothSession,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        options: Bmh3InitiatorOptions,
    ): EndToEndVideoSession {
        // Written only inside the wrapped callback; stays null if the driver never invoked
        // checkResponder, which makes the return below throw.
        var fingerprint: IdentityFingerprint? = null
        // Copies every option unchanged except checkResponder, which records the fingerprint first
        // and then leaves the decision to the caller's check.
        val wrapped = Bmh3InitiatorOptions(
            contactTag = options.contactTag,
            checkResponder = { peer ->
                fingerprint = fingerprintOf(peer)
                options.checkResponder(peer)
            },
            entropy = options.entropy,
            strangerIdentity = options.strangerIdentity,
            log = options.log,
        )
        // The wrapped options go to the driver, so the fingerprint is set during the handshake,
        // before this call returns.
        val result = Bmh3Driver.initiate(
            purpose = Bmh3Purpose.END_TO_END,
            channel = Bmh3RecordChannel(link),
            identity = identity,
            capabilities = capabilities,
            options = wrapped,
            layer = "endpoint",
        )
        // localRole 1 marks this side as initiator; respond passes 2, and the value reaches the
        // reveal session.
        return session(
            result, fingerprint ?: throw IllegalArgumentException("Peer fingerprint missing"),
            identity, localRole = 1, options.strangerIdentity, capabilities,
        )
    }

    /**
     * Pseudonymous peers are fingerprinted straight from their presented key; other peers go
     * through PeerIdentityGate.admit with their node id and key.
     */
    private fun fingerprintOf(peer: com.example.bluetoothtest.Bmh3Peer): IdentityFingerprint =
        if (peer.pseudonymous) {
            IdentityFingerprint.fromPublicKey(peer.spki)
        } else {
            PeerIdentityGate.admit(peer.nodeId, peer.spki)
        }

    /** Answers a BMH3 handshake as responder, starting from the first received record. */
    @Throws(
        Bmh3Failure::class,
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
    )
    fun respond(
        link: SecureBluetoothSession,
        firstRecord: SecureRecord,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        options: Bmh3ResponderOptions,
    ): EndToEndVideoSession {
        // Same capture as in initiate, filled by admitInitiator instead of checkResponder.
        var fingerprint: IdentityFingerprint? = null
        // Only admitInitiator is replaced; carriedStranger is passed through to the caller's check
        // untouched.
        val wrapped = Bmh3ResponderOptions(
            mode = options.mode,
            tagChecks = options.tagChecks,
            opening = options.opening,
            replayCache = options.replayCache,
            beforeReply = options.beforeReply,
            admitInitiator = { peer, carriedStranger ->
                fingerprint = fingerprintOf(peer)
                options.admitInitiator(peer, carriedStranger)
            },
            acceptBmh2 = options.acceptBmh2,
            entropy = options.entropy,
            strangerIdentity = options.strangerIdentity,
            log = options.log,
        )
        // The payload of the record already received is handed over as first, so the driver begins
        // from it.
        val result = Bmh3Driver.respond(
            purpose = Bmh3Purpose.END_TO_END,
            channel = Bmh3RecordChannel(link),
            first = firstRecord.payload,
            identity = identity,
            capabilities = capabilities,
            options = wrapped,
            layer = "endpoint",
        )
        return session(
            result, fingerprint ?: throw IllegalArgumentException("Peer fingerprint missing"),
            identity, localRole = 2, options.strangerIdentity, capabilities,
        )
    }

    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun session(
        result: com.example.bluetoothtest.Bmh3Result,
        fingerprint: IdentityFingerprint,
        real: SigningIdentity,
        localRole: Int,
        stranger: SigningIdentity?,
        localCapabilities: NodeCapabilities,
    ): EndToEndVideoSession {
        // Reveal state is built only if at least one side used a pseudonym; with both sides using
        // real identities it is null.
        val reveal = if (result.ownPseudonymous || result.peer.pseudonymous) {
            Bmh3RevealSession(
                localRole = localRole,
                exporter = result.exporter,
                ownPseudonymSpki = result.ownSpki,
                peerPseudonymSpki = result.peer.spki,
                ownPseudonymous = result.ownPseudonymous,
                peerPseudonymous = result.peer.pseudonymous,
                // Every key this side may have presented: its real identity, its stranger
                // identity (if any), and the key used in this session.
                ownSpkis = listOfNotNull(real.publicKeyEncoded, stranger?.publicKeyEncoded, result.ownSpki),
            )
        } else {
            null
        }
        return EndToEndVideoSession(
            peerNodeId = result.peer.nodeId,
            peerCapabilities = result.peer.capabilities,
            sealer = EndToEndContentSealer(result.sendKey),
            opener = EndToEndContentOpener(result.receiveKey),
            peerFingerprint = fingerprint,
            reveal = reveal,
            qrTagMatched = result.qrTagMatched,
            // Renewal is keyed only when both sides signed this session.
            renewalKey = if (CallRenewalWire.bothSigned(
                    localCapabilities, result.peer.capabilities)) {
                // Derived from both the send and receive keys of this session.
                CallRenewalCrypto.renewalKey(result.sendKey, result.receiveKey)
            } else {
                null
            },
            // Wi-Fi call material derived from the exporter, or null.
            wifiKey = WifiHopPlumbing.callUwOrNull(result.exporter),
        ).also {
            // Runs after every constructor argument above has been read from result, so the
            // session is fully built before the wipe.
            result.wipe()
        }
    }
}
