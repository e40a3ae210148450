/*
 * Sets up an encrypted broadcast group over one relayed link. On the source side, initiate and
 * initiateWithEpoch handle receivers one at a time in a fixed exchange: JOIN, SOURCE_HELLO,
 * RECEIVER_HELLO, then WRAPPED_KEY. Each receiver gets the single group key sealed under its own
 * pairwise session, or an empty WRAPPED_KEY if its identity is refused. On the receiver side,
 * respond answers the source's hello and opens the wrapped key. Control messages travel as
 * GROUP_CONTROL records, and raw key arrays are zeroed once they have been handed to sealers and
 * openers.
 */
package com.example.bluetoothtest

import android.content.Context
import java.security.SecureRandom
import java.util.UUID

/**
 * Sets up one broadcast stream: one pairwise handshake and key wrap per
 * receiver, then one group key for the stream.
 */
internal object BroadcastGroupHandshake {
    fun initiate(
        context: Context,
        link: SecureBluetoothSession,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        receiverCount: Int,
        secureRandom: SecureRandom = SecureRandom()
    ): BroadcastGroupSourceSession {
        // The count is checked before the epoch store is consulted, so a rejected count never
        // reaches BroadcastGroupEpochStore.
        require(receiverCount in 2..255) { "A group branch needs at least two receivers" }
        return initiateWithEpoch(
            link = link,
            identity = identity,
            capabilities = capabilities,
            receiverCount = receiverCount,
            epoch = BroadcastGroupEpochStore.next(context),
            secureRandom = secureRandom
        )
    }

    /**
     * The caller supplies the epoch. Receivers are served in lockstep: the next JOIN is not read
     * until the previous receiver's WRAPPED_KEY has been written.
     */
    internal fun initiateWithEpoch(
        link: SecureBluetoothSession,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        receiverCount: Int,
        epoch: Long,
        secureRandom: SecureRandom = SecureRandom()
    ): BroadcastGroupSourceSession {
        require(receiverCount in 2..255) { "A group branch needs at least two receivers" }
        val streamId = UUID.randomUUID()
        // Linked set, so refused receivers keep the order in which they joined.
        val refusedReceivers = linkedSetOf<NodeId>()
        val groupKey = ByteArray(32).also(secureRandom::nextBytes)
        val receiverSessions = mutableMapOf<NodeId, EndToEndVideoSession>()
        try {
            repeat(receiverCount) {
                val join = link.readControl(GroupRelayControlType.JOIN)
                require(join.payload.isEmpty()) { "Invalid group join" }
                // Both the accepted and the refused sets are checked, so a node id that was
                // refused earlier cannot join a second time.
                require(join.receiverNodeId !in receiverSessions && join.receiverNodeId !in refusedReceivers) {
                    "Duplicate group receiver"
                }
                // Each receiver gets fresh handshake state; nothing is shared between pairwise
                // sessions except the group key.
                val pending = MeshHandshake.start(
                    identity, HandshakeRole.INITIATOR, capabilities, secureRandom,
                    HandshakePurpose.END_TO_END
                )
                link.writeControl(
                    GroupRelayControlMessage(
                        GroupRelayControlType.SOURCE_HELLO,
                        join.receiverNodeId,
                        HandshakeHelloCodec.encode(pending.hello)
                    )
                )
                val receiverHelloMessage = link.readControl(GroupRelayControlType.RECEIVER_HELLO)
                // The relay must answer for the same receiver whose JOIN started this round.
                require(receiverHelloMessage.receiverNodeId == join.receiverNodeId) {
                    "Group receiver order changed"
                }
                val receiverHello = HandshakeHelloCodec.decode(receiverHelloMessage.payload)
                // The node id inside the signed hello must match the id the relay claimed in the
                // JOIN.
                require(receiverHello.nodeId == join.receiverNodeId) { "Group receiver identity changed" }
                // Only an IdentityMismatchException turns into a refusal. Any other failure
                // propagates and aborts setup for the whole group.
                val session = try {
                    endpointSession(receiverHello, MeshHandshake.finish(pending, receiverHello))
                } catch (error: IdentityMismatchException) {
                    null
                }
                // An empty WRAPPED_KEY still goes out, so every JOIN is answered with exactly one
                // WRAPPED_KEY.
                if (session == null) {
                    refusedReceivers += join.receiverNodeId
                    link.writeControl(
                        GroupRelayControlMessage(
                            GroupRelayControlType.WRAPPED_KEY,
                            join.receiverNodeId,
                            ByteArray(0)
                        )
                    )
                } else {
                    receiverSessions[join.receiverNodeId] = session
                    // The group key, bound to this streamId and epoch, is sealed with the
                    // receiver's pairwise sealer as GROUP_KEY content.
                    link.writeControl(
                        GroupRelayControlMessage(
                            GroupRelayControlType.WRAPPED_KEY,
                            join.receiverNodeId,
                            session.sealer.seal(
                                EndToEndContentType.GROUP_KEY,
                                0,
                                BroadcastGroupKeyCodec.encode(BroadcastGroupKey(streamId, epoch, groupKey))
                            )
                        )
                    )
                }
            }
            // At least one receiver must be accepted. For example, with receiverCount 3 and all
            // three refused, setup fails here.
            require(receiverSessions.isNotEmpty()) { "Every group receiver was refused" }
            return BroadcastGroupSourceSession(
                streamId, epoch, EndToEndContentSealer(groupKey), receiverSessions, refusedReceivers
            )
        } catch (error: Exception) {
            // Closes the pairwise sessions already created; refused receivers never had one.
            receiverSessions.values.forEach(EndToEndVideoSession::close)
            throw error
        } finally {
            // Runs on both success and failure, so the local copy of the group key does not
            // outlive this call.
            groupKey.fill(0)
        }
    }

    /**
     * The receiver side reads END_TO_END_HANDSHAKE and END_TO_END_CONTENT records directly rather
     * than GROUP_CONTROL. The order is: read the source hello, send its own hello, then read the
     * wrapped key.
     */
    fun respond(
        link: SecureBluetoothSession,
        identity: SigningIdentity,
        capabilities: NodeCapabilities,
        secureRandom: SecureRandom = SecureRandom()
    ): BroadcastGroupReceiverSession {
        val sourceHelloRecord = link.reader.read()
        require(sourceHelloRecord.type == SecureRecordType.END_TO_END_HANDSHAKE) {
            "Expected a group source endpoint handshake"
        }
        val sourceHello = HandshakeHelloCodec.decode(sourceHelloRecord.payload)
        require(sourceHello.role == HandshakeRole.INITIATOR) { "Expected a group source initiator" }
        val pending = MeshHandshake.start(
            identity, HandshakeRole.RESPONDER, capabilities, secureRandom, HandshakePurpose.END_TO_END
        )
        // Created before the try block. If the handshake or identity admission fails here, there
        // is no endpoint to close and no hello has been sent.
        val endpoint = endpointSession(sourceHello, MeshHandshake.finish(pending, sourceHello))
        try {
            link.writer.write(
                SecureRecordType.END_TO_END_HANDSHAKE,
                HandshakeHelloCodec.encode(pending.hello)
            )
            link.writer.flush()
            val wrappedRecord = link.reader.read()
            require(wrappedRecord.type == SecureRecordType.END_TO_END_CONTENT) {
                "Expected a receiver-wrapped group key"
            }
            val opened = endpoint.opener.open(wrappedRecord.payload)
            require(opened.type == EndToEndContentType.GROUP_KEY) { "Expected a broadcast group key" }
            val key = BroadcastGroupKeyCodec.decode(opened.payload)
            // The decoded key array is zeroed after the stream opener is built from it.
            return BroadcastGroupReceiverSession(
                key.streamId, key.epoch, endpoint, EndToEndContentOpener(key.key)
            ).also { key.key.fill(0) }
        } catch (error: Exception) {
            endpoint.close()
            throw error
        }
    }

    /**
     * Checks twice: first that the record type is GROUP_CONTROL, then that the decoded control
     * type matches the one the caller expects.
     */
    private fun SecureBluetoothSession.readControl(
        expectedType: GroupRelayControlType
    ): GroupRelayControlMessage {
        val record = reader.read()
        require(record.type == SecureRecordType.GROUP_CONTROL) {
            "Expected group relay control"
        }
        return GroupRelayControlCodec.decode(record.payload).also {
            require(it.type == expectedType) { "Expected group control $expectedType, got ${it.type}" }
        }
    }

    private fun SecureBluetoothSession.writeControl(message: GroupRelayControlMessage) {
        writer.write(
            SecureRecordType.GROUP_CONTROL,
            GroupRelayControlCodec.encode(message)
        )
        // Flushes after each message, because the peer waits for it before replying.
        writer.flush()
    }

    private fun endpointSession(
        remoteHello: SignedHandshakeHello,
        keys: MeshSessionKeys
    ): EndToEndVideoSession {
        // If admission throws, both session keys are zeroed before the error is rethrown, so no
        // key material is left behind on refusal.
        val fingerprint = try {
            PeerIdentityGate.admit(keys.peerNodeId, remoteHello.identityPublicKey)
        } catch (error: RuntimeException) {
            keys.sendKey.fill(0)
            keys.receiveKey.fill(0)
            throw error
        }
        return EndToEndVideoSession(
            peerNodeId = keys.peerNodeId,
            peerCapabilities = remoteHello.capabilities,
            sealer = EndToEndContentSealer(keys.sendKey),
            opener = EndToEndContentOpener(keys.receiveKey),
            peerFingerprint = fingerprint
        ).also {
            keys.sendKey.fill(0)
            keys.receiveKey.fill(0)
        }
    }
}
