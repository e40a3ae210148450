package com.example.bluetoothtest

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns the per-receiver endpoints of one broadcast stream. Closing it closes
 * the stream sealer and every receiver endpoint.
 */
internal class BroadcastGroupSourceSession(
    val streamId: UUID,
    val epoch: Long,
    val streamSealer: EndToEndContentSealer,
    private val receivers: Map<NodeId, EndToEndVideoSession>,
    refusedReceivers: Set<NodeId> = emptySet(),
) : Closeable {
    /**
     * Kept as a concurrent copy, so removals from any thread change this set and never the
     * caller's refusedReceivers.
     */
    private val refused = ConcurrentHashMap.newKeySet<NodeId>().apply {
        addAll(refusedReceivers)
    }
    /**
     * Starts with every receiver and only ever shrinks, so remove() reports true only on the first
     * disconnect.
     */
    private val activeReceivers = ConcurrentHashMap.newKeySet<NodeId>().apply {
        addAll(receivers.keys)
    }

    /**
     * Counts every endpoint, including receivers already marked disconnected.
     */
    val receiverCount: Int
        get() = receivers.size

    fun isRefusedReceiver(receiver: NodeId): Boolean =
        receiver in refused

    /** Removes exactly the leaving refused receiver; active endpoints are untouched. */
    fun markRefusedReceiverLeft(receiver: NodeId): Boolean =
        refused.remove(receiver)

    /**
     * Each receiver must decode at least one codec in the mask. With no receivers, this is true.
     */
    fun allReceiversSupportCodec(codecMask: Int): Boolean =
        receivers.values.all { session ->
            (session.peerCapabilities.decodeCodecMask and codecMask) != 0
        }

    /** Opens one empty key-frame request or stream-end ack from a receiver. */
    fun openReceiverControl(
        receiver: NodeId,
        encoded: ByteArray,
    ): EndToEndContentRecord {
        // An unknown receiver throws before anything is opened. Each record is opened with that
        // receiver's own endpoint.
        val endpoint = checkNotNull(receivers[receiver]) { "Unknown group receiver" }
        val record = endpoint.opener.open(encoded)
        // Any other type, or a non-empty payload, throws after the record was opened.
        require(
            (record.type == EndToEndContentType.KEY_FRAME_REQUEST ||
                record.type == EndToEndContentType.STREAM_END_ACK) &&
                record.payload.isEmpty(),
        ) { "Invalid group receiver control" }
        return record
    }

    /** Marks a current receiver as disconnected; true only the first time. */
    fun markReceiverDisconnected(receiver: NodeId): Boolean =
        receiver in receivers && activeReceivers.remove(receiver)

    override fun close() {
        streamSealer.close()
        receivers.values.forEach(EndToEndVideoSession::close)
    }
}
