/*
 * Runs one side of a link handshake over an input/output stream pair and produces a
 * SecureBluetoothSession. With BMH3 options the exchange is handed to Bmh3LinkHandshake; otherwise
 * both sides swap signed hellos, each framed as a four-byte length followed by the encoded hello
 * and capped at 2048 bytes. The initiator writes first and then reads, while the responder reads
 * first, derives the keys and only then writes. Both roles finish in session(), which builds the
 * record reader and writer from the derived keys.
 */
package com.example.bluetoothtest

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException

object SecureBluetoothHandshake {
    private const val MAX_HELLO_BYTES = 2048

    /** [bmh3] selects the BMH3 link handshake; [raiseTag] raises the local build tag for this attempt. */
    fun initiate(
        input: InputStream,
        output: OutputStream,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        buildTag: BuildTag? = LinkBuildTags.local,
        bmh3: Bmh3InitiatorOptions? = null,
        raiseTag: Boolean = false
    ): SecureBluetoothSession {
        // When BMH3 options are given, the whole exchange is delegated and raiseTag is not passed
        // on; only the path below applies ownTagFor.
        if (bmh3 != null) {
            return Bmh3LinkHandshake.initiate(input, output, identity, capabilities, bmh3, buildTag)
        }
        val ownTag = WifiHopGate.ownTagFor(buildTag, raiseTag)
        val pending = MeshHandshake.start(
            identity = identity,
            role = HandshakeRole.INITIATOR,
            capabilities = capabilities,
            buildTag = ownTag
        )
        // The initiator sends before reading, which pairs with the responder reading before it
        // writes, so the two sides are never both blocked on a read.
        writeHello(output, pending.hello)
        val remote = readHello(input)
        val keys = MeshHandshake.finish(pending, remote)
        return session(input, output, remote, keys, true, ownTag)
    }

    /**
     * [bmh3] enables the BMH3 dispatch, falling back to bmh2 only when it is
     * accepted. [raiseTag] raises the local build tag for this attempt.
     * [beforeHello] runs with the peer's node id before the local hello is sent.
     */
    @Throws(
        Bmh3Failure::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class
    )
    fun respond(
        input: InputStream,
        output: OutputStream,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        buildTag: BuildTag? = LinkBuildTags.local,
        bmh3: Bmh3ResponderOptions? = null,
        raiseTag: Boolean = false,
        beforeHello: (NodeId) -> Unit = {}
    ): SecureBluetoothSession {
        val remote = if (bmh3 == null) {
            readHello(input)
        } else {
            // The first frame is read with BMH3 link framing so its type can be checked; a bmh2
            // frame is then decoded in place rather than read again.
            val frame = Bmh3LinkChannel.receiveFrame(DataInputStream(input))
            if (Bmh3Wire.isBmh3(frame)) {
                return Bmh3LinkHandshake.respond(
                    input, output, frame, identity, capabilities, bmh3, buildTag
                )
            }
            if (!bmh3.acceptBmh2) {
                bmh3.log.invoke("bmh3: event=refused_bmh2 | layer=link")
                throw Bmh3Failure("bmh2 refused")
            }
            HandshakeHelloCodec.decode(frame) // bmh2: the frame already carried the hello
        }
        // A peer claiming the responder role is rejected before any local hello is built or sent.
        require(remote.role == HandshakeRole.INITIATOR) { "Expected an initiator handshake" }
        val ownTag = WifiHopGate.ownTagFor(buildTag, raiseTag)
        val pending = MeshHandshake.start(
            identity = identity,
            role = HandshakeRole.RESPONDER,
            capabilities = capabilities,
            buildTag = ownTag
        )
        val keys = MeshHandshake.finish(pending, remote)
        // The callback runs after key derivation but before the local hello is written, so an
        // exception here ends the handshake without sending it.
        beforeHello(keys.peerNodeId)
        writeHello(output, pending.hello)
        return session(input, output, remote, keys, false, ownTag)
    }

    private fun session(
        input: InputStream,
        output: OutputStream,
        remote: SignedHandshakeHello,
        keys: MeshSessionKeys,
        initiator: Boolean,
        ownBuildTag: BuildTag?
    ): SecureBluetoothSession {
        // The peer may omit its tag; a null tag is not reported and is passed to bmh2TagsAllow as
        // null.
        val tag = BuildTag.readFrom(remote)
        // Strip capability bit 7 from the session's advertised transport set.
        val remoteCapabilities = remote.capabilities.copy(
            transportMask = remote.capabilities.transportMask and 0x80.inv()
        )
        // The initiator dialed: record the responder's tag.
        if (initiator && tag != null) LinkBuildTags.report(tag)
        val session = SecureBluetoothSession(
            peerNodeId = keys.peerNodeId,
            peerCapabilities = remoteCapabilities,
            reader = SecureRecordReader(input, keys.receiveKey),
            writer = SecureRecordWriter(output, keys.sendKey),
            peerBuildTag = tag,
            wifiBuildTagGate = WifiHopGate.bmh2TagsAllow(ownBuildTag, tag),
            hopWifiKey = WifiHopPlumbing.hopUwOrNull(keys.sendKey, keys.receiveKey)
        )
        // The derived key arrays are overwritten with zeros only after the reader, writer and hop
        // key have been built from them.
        keys.sendKey.fill(0)
        keys.receiveKey.fill(0)
        return session
    }

    private fun writeHello(output: OutputStream, hello: SignedHandshakeHello) {
        val bytes = HandshakeHelloCodec.encode(hello)
        // This uses the same limit that readHello enforces, so an oversized hello fails before any
        // byte is written.
        require(bytes.size <= MAX_HELLO_BYTES) { "Handshake message is too large" }
        val stream = DataOutputStream(output)
        stream.writeInt(bytes.size)
        stream.write(bytes)
        stream.flush()
    }

    private fun readHello(input: InputStream): SignedHandshakeHello {
        val stream = DataInputStream(input)
        // readInt takes four big-endian bytes. A length of 0, a negative length, or one of 70000
        // is rejected before the buffer is allocated.
        val length = stream.readInt()
        require(length in 1..MAX_HELLO_BYTES) { "Invalid handshake message size" }
        val bytes = ByteArray(length)
        // readFully blocks until all length bytes arrive and throws EOFException if the stream
        // ends first.
        stream.readFully(bytes)
        return HandshakeHelloCodec.decode(bytes)
    }
}
