/*
 * Runs an end-to-end hello exchange over an already secured Bluetooth link and turns the derived
 * keys into an EndToEndVideoSession. The initiator writes its hello and then reads the peer's. The
 * responder reads first, requires the peer to be an initiator, and then answers. When bmh3 options
 * are given, the work goes to Bmh3EndpointHandshake, though a responder can still take the bmh2
 * path if acceptBmh2 allows it. Both paths end in session, which admits the peer and zeroes the
 * raw key arrays.
 */
package com.example.bluetoothtest

import kotlin.collections.fill

internal object EndToEndVideoHandshake {
    fun initiate(
        link: SecureBluetoothSession,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        bmh3: Bmh3InitiatorOptions? = null,
    ): EndToEndVideoSession {
        if (bmh3 != null) {
            return Bmh3EndpointHandshake.initiate(link, identity, capabilities, bmh3)
        }
        val local = MeshHandshake.start(
            identity = identity,
            role = HandshakeRole.INITIATOR,
            capabilities = capabilities,
            purpose = HandshakePurpose.END_TO_END,
        )
        // Flushing before readHello matters, because the responder waits for this hello before it
        // replies.
        link.writer.write(SecureRecordType.END_TO_END_HANDSHAKE, HandshakeHelloCodec.encode(local.hello))
        link.writer.flush()
        val second = readHello(link)
        val keys = MeshHandshake.finish(local, second)
        // The renewal flag comes from both sides' capabilities, and the initiator always passes
        // the default refuseBlocked of true.
        return session(second, keys, CallRenewalWire.bothSigned(capabilities, second.capabilities))
    }

    fun respond(
        link: SecureBluetoothSession,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        firstRecord: SecureRecord? = null,
        bmh3: Bmh3ResponderOptions? = null,
        /** False for a call: a blocked caller is admitted so the call gate declines them as a person would. */
        refuseBlocked: Boolean = true,
    ): EndToEndVideoSession {
        if (bmh3 != null) {
            // A record the caller has already taken off the link is reused; otherwise the next
            // record is read.
            val record = firstRecord ?: link.reader.read()
            require(record.type == SecureRecordType.END_TO_END_HANDSHAKE) {
                "Expected an end-to-end handshake"
            }
            // The payload itself decides the protocol, so one record type carries both bmh3 and
            // bmh2 hellos.
            if (Bmh3Wire.isBmh3(record.payload)) {
                return Bmh3EndpointHandshake.respond(link, record, identity, capabilities, bmh3)
            }
            // A legacy bmh2 hello is only accepted when the options allow it.
            if (!bmh3.acceptBmh2) {
                bmh3.log("bmh3: event=refused_bmh2 | layer=endpoint")
                throw Bmh3Failure("bmh2 refused")
            }
            val second = HandshakeHelloCodec.decode(record.payload)
            require(second.role == HandshakeRole.INITIATOR) { "Expected an end-to-end initiator" }
            val local = MeshHandshake.start(
                identity = identity,
                role = HandshakeRole.RESPONDER,
                capabilities = capabilities,
                purpose = HandshakePurpose.END_TO_END,
            )
            // Keys are derived before the reply is written, so if finish throws, the peer gets no
            // hello back.
            val keys = MeshHandshake.finish(local, second)
            link.writer.write(SecureRecordType.END_TO_END_HANDSHAKE, HandshakeHelloCodec.encode(local.hello))
            link.writer.flush()
            return session(second, keys, CallRenewalWire.bothSigned(capabilities, second.capabilities), refuseBlocked)
        }
        // Without bmh3 options, any decodable hello is taken on the bmh2 path with no refusal
        // check.
        val second = readHello(link, firstRecord)
        require(second.role == HandshakeRole.INITIATOR) { "Expected an end-to-end initiator" }
        val local = MeshHandshake.start(
            identity = identity,
            role = HandshakeRole.RESPONDER,
            capabilities = capabilities,
            purpose = HandshakePurpose.END_TO_END,
        )
        val keys = MeshHandshake.finish(local, second)
        link.writer.write(SecureRecordType.END_TO_END_HANDSHAKE, HandshakeHelloCodec.encode(local.hello))
        link.writer.flush()
        return session(second, keys, CallRenewalWire.bothSigned(capabilities, second.capabilities), refuseBlocked)
    }

    /**
     * An absent firstRecord makes this read the next record, and any other record type fails the
     * require.
     */
    private fun readHello(link: SecureBluetoothSession, firstRecord: SecureRecord? = null): SignedHandshakeHello {
        val record = firstRecord ?: link.reader.read()
        require(record.type == SecureRecordType.END_TO_END_HANDSHAKE) { "Expected an end-to-end handshake" }
        return HandshakeHelloCodec.decode(record.payload)
    }

    private fun session(
        hello: SignedHandshakeHello,
        keys: MeshSessionKeys,
        renewal: Boolean,
        refuseBlocked: Boolean = true,
    ): EndToEndVideoSession {
        // Admission runs before any session object exists, so a refused peer never gets a sealer
        // or opener.
        val fingerprint = try {
            PeerIdentityGate.admit(keys.peerNodeId, hello.identityPublicKey, refuseBlocked)
        } catch (error: RuntimeException) {
            // Nothing will own the keys after this throw, so they are wiped here before the error
            // propagates.
            keys.sendKey.fill(0)
            keys.receiveKey.fill(0)
            throw error
        }
        return sessionWithFingerprint(hello, keys, fingerprint, renewal)
    }

    private fun sessionWithFingerprint(
        hello: SignedHandshakeHello,
        keys: MeshSessionKeys,
        fingerprint: IdentityFingerprint,
        renewal: Boolean,
    ): EndToEndVideoSession {
        val session = EndToEndVideoSession(
            peerNodeId = keys.peerNodeId,
            peerCapabilities = hello.capabilities,
            sealer = EndToEndContentSealer(keys.sendKey),
            opener = EndToEndContentOpener(keys.receiveKey),
            peerFingerprint = fingerprint,
            renewalKey = if (renewal) CallRenewalCrypto.renewalKey(keys.sendKey, keys.receiveKey) else null,
        )
        // The raw key arrays are zeroed only after the session has been built from them.
        keys.sendKey.fill(0)
        keys.receiveKey.fill(0)
        return session
    }
}
