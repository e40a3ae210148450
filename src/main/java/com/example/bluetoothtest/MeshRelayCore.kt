/*
 * Accepts envelopes from a peer and drops those whose source is this node, that were already seen
 * or that have no hops left. It offers the forwarded copy to every registered child queue except
 * the one it came from. Each child drains its own queue through poll or take, and the depth, age
 * and thinning counters read from the same map. Map access happens under the instance lock, while
 * the queue's own poll and take run outside it.
 */
package com.example.bluetoothtest

/** Coordinates duplicate suppression and split-horizon forwarding to per-child queues. */
class MeshRelayCore(
    private val localNodeId: NodeId,
    duplicateEntries: Int = 4096,
    private val thinDiscardable: Boolean = false,
    private val nanoTime: () -> Long = System::nanoTime
) {
    private val duplicates = DuplicateWindow(duplicateEntries)
    private val childQueues = LinkedHashMap<NodeId, RelayChildQueue>()

    @Synchronized
    fun addChild(child: NodeId) {
        require(child != localNodeId)
        // Re-adding an existing child replaces its queue, discarding anything still queued for it.
        childQueues[child] = RelayChildQueue(thinDiscardable, nanoTime = nanoTime)
    }

    @Synchronized
    fun removeChild(child: NodeId) {
        childQueues.remove(child)
    }

    @Synchronized
    fun receive(
        incomingPeer: NodeId,
        envelope: MeshEnvelope
    ): RelayResult {
        if (envelope.sourceNodeId == localNodeId) {
            return rejected(RelayRejection.LOCAL_LOOP)
        }
        // Marking happens before the TTL check, so an envelope arriving with no hops left is still
        // remembered and a later copy counts as a duplicate.
        if (!duplicates.markIfNew(envelope)) {
            return rejected(RelayRejection.DUPLICATE)
        }

        val forwarded = envelope.forwarded() ?: return rejected(RelayRejection.TTL_EXPIRED)
        // Split horizon: the peer that delivered the envelope never gets it back, so if it is the
        // only child the result is NO_CHILDREN.
        val targets = childQueues.filterKeys { it != incomingPeer }
        if (targets.isEmpty()) {
            return rejected(RelayRejection.NO_CHILDREN)
        }

        val queued = linkedSetOf<NodeId>()
        val lagging = linkedSetOf<NodeId>()
        targets.forEach { (child, queue) ->
            when (queue.offer(forwarded)) {
                ChildQueueOffer.QUEUED,
                ChildQueueOffer.STARTED_AT_KEYFRAME -> queued += child
                ChildQueueOffer.WAITING_FOR_JOIN_KEYFRAME,
                ChildQueueOffer.SHED_WAITING_FOR_KEYFRAME -> lagging += child
                // Thinned, shed or paused offers land in neither set.
                ChildQueueOffer.THINNED,
                ChildQueueOffer.SHED_DROPPED,
                ChildQueueOffer.LAYER_THINNED,
                ChildQueueOffer.LAYER_PAUSED -> Unit
            }
        }
        return RelayResult(forwarded, queued, lagging, null)
    }

    fun poll(child: NodeId): MeshEnvelope? {
        val queue = synchronized(this) { childQueues[child] } ?: return null
        return queue.poll()
    }

    @Throws(InterruptedException::class)
    fun take(child: NodeId): MeshEnvelope? {
        val queue = synchronized(this) { childQueues[child] } ?: return null
        return queue.take()
    }

    @Synchronized
    fun queueDepth(child: NodeId): Int = childQueues[child]?.size() ?: 0

    @Synchronized
    fun backlogAgeMs(child: NodeId): Long = childQueues[child]?.backlogAgeMs() ?: 0L

    @Synchronized
    fun thinnedFrames(child: NodeId): Long = childQueues[child]?.thinnedFrameCount() ?: 0L

    private fun rejected(reason: RelayRejection): RelayResult {
        return RelayResult(
            forwarded = null,
            targetChildNodeIds = emptySet(),
            waitingChildNodeIds = emptySet(),
            rejected = reason
        )
    }
}
