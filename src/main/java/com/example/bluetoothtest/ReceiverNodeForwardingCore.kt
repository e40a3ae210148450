/*
 * Relays one stream, from a fixed source through a fixed upstream peer, to at most one downstream
 * child. receive checks each envelope's origin, drops duplicates, and records the state a late
 * joiner needs: the single header, flag-bit-1 media and the latest stream state. It then offers
 * the forwarded copy to the child's queue and turns the queue's outcome into a RelayResult.
 * addChild builds that queue and returns the recorded state for the child to replay, and
 * removeChild tears it down. All fields are guarded by this object's monitor, but take and several
 * per-child accessors call into the queue after releasing it.
 */
package com.example.bluetoothtest

import java.util.UUID

class ReceiverNodeForwardingCore(
    private val localNodeId: NodeId,
    private val upstreamPeerNodeId: NodeId,
    private val streamId: UUID,
    private val sourceNodeId: NodeId,
    private val queueCapacity: Int,
    private val thinDiscardable: Boolean = false,
    private val boundedMediaAge: Boolean = false,
    /**
     * Non-null gives the child an `AudioLiveRelayQueue` in place of the keyframe-gated
     * video queue.
     */
    private val audioLive: AudioLiveRelaySettings? = null,
    /** Passed to the child's video queue to enable layer thinning. */
    private val layerThinning: Boolean = false,
    /** When set, sizes the child's media age bound through a `RelayTimeQueueSizer`. */
    private val timeQueue: RelayTimeQueueConfig? = null,
    /** Nominal frame interval passed to the time-queue sizer. */
    private val frameIntervalMs: Long = 66L,
) {
    /**
     * Construction throws IllegalArgumentException when queueCapacity is zero or negative.
     */
    init {
        require(queueCapacity > 0)
    }

    private val duplicates = DuplicateWindow()
    /**
     * Records replayed to a newly added child, kept in arrival order. It holds at most one
     * STREAM_HEADER and at most MAX_CODEC_CONFIG_PACKETS flag-bit-1 media packets.
     */
    private val bootstrap = mutableListOf<MeshEnvelope>()
    private val videoConfigBatch = VideoConfigBatch()
    /**
     * Only the most recent STREAM_STATE envelope is kept; each new one replaces the previous one.
     */
    private var latestControl: MeshEnvelope? = null
    /**
     * childNodeId and childQueue are set together in addChild and cleared together in removeChild,
     * so a matching child id implies a live queue.
     */
    private var childNodeId: NodeId? = null
    private var childQueue: RelayChildQueue? = null
    /** Media age bound of the current child's queue; only set when [boundedMediaAge] is on. */
    private var childMediaAgeBound: RelayMediaAgeBound? = null

    @Synchronized
    fun receive(envelope: MeshEnvelope): RelayResult {
        val queue = childQueue

        // This check runs before the source require, so an envelope that looped back from this
        // node is reported as LOCAL_LOOP instead of throwing.
        if (envelope.sourceNodeId == localNodeId) {
            return rejected(RelayRejection.LOCAL_LOOP)
        }

        // A different source or stream id throws IllegalArgumentException instead of returning a
        // rejection, which ends processing for that call.
        require(envelope.sourceNodeId == sourceNodeId) {
            "Forwarded stream source changed"
        }
        require(envelope.streamId == streamId) {
            "Forwarded stream ID changed"
        }

        // The envelope is marked as seen before the TTL and child checks, so an expired envelope
        // or one arriving with no child is still rejected as DUPLICATE if it is seen again.
        if (!duplicates.markIfNew(envelope)) {
            return rejected(RelayRejection.DUPLICATE)
        }

        // Bootstrap state is updated even when no child is attached, so a child added later still
        // receives the header, config media and latest state.
        remember(envelope)
        // A null from forwarded() is reported as TTL_EXPIRED, and nothing is queued.
        val forwarded = envelope.forwarded() ?: return rejected(RelayRejection.TTL_EXPIRED)
        val targetNodeId = childNodeId ?: return rejected(RelayRejection.NO_CHILDREN)

        if (targetNodeId == upstreamPeerNodeId) {
            return rejected(RelayRejection.NO_CHILDREN)
        }
        val targetQueue = queue ?: return rejected(RelayRejection.NO_CHILDREN)
        // QUEUED and STARTED_AT_KEYFRAME target the child. The two waiting outcomes list it as
        // waiting, and SHED_WAITING_FOR_KEYFRAME also sets shedChildOverrun. Thinned and dropped
        // outcomes list it in neither set but still carry the forwarded copy.
        return when (targetQueue.offer(forwarded)) {
            ChildQueueOffer.QUEUED,
            ChildQueueOffer.STARTED_AT_KEYFRAME -> RelayResult(
                forwarded = forwarded,
                targetChildNodeIds = setOf(targetNodeId),
                waitingChildNodeIds = emptySet(),
                rejected = null,
            )

            ChildQueueOffer.WAITING_FOR_JOIN_KEYFRAME -> RelayResult(
                forwarded = forwarded,
                targetChildNodeIds = emptySet(),
                waitingChildNodeIds = setOf(targetNodeId),
                rejected = null,
            )

            ChildQueueOffer.THINNED -> RelayResult(
                forwarded = forwarded,
                targetChildNodeIds = emptySet(),
                waitingChildNodeIds = emptySet(),
                rejected = null,
            )

            ChildQueueOffer.SHED_WAITING_FOR_KEYFRAME -> RelayResult(
                forwarded = forwarded,
                targetChildNodeIds = emptySet(),
                waitingChildNodeIds = setOf(targetNodeId),
                rejected = null,
                shedChildOverrun = true,
            )

            // Dropped without an overrun: the child is neither delivered to nor marked
            // for overrun.
            ChildQueueOffer.SHED_DROPPED -> RelayResult(
                forwarded = forwarded,
                targetChildNodeIds = emptySet(),
                waitingChildNodeIds = emptySet(),
                rejected = null,
            )

            // Thinned, not overrun — neither list.
            ChildQueueOffer.LAYER_THINNED,
            ChildQueueOffer.LAYER_PAUSED -> RelayResult(
                forwarded = forwarded,
                targetChildNodeIds = emptySet(),
                waitingChildNodeIds = emptySet(),
                rejected = null,
            )
        }
    }

    @Synchronized
    fun addChild(child: NodeId): List<MeshEnvelope> {
        // Throws if the child is this node or the upstream peer, or if a child is already
        // attached. A second child therefore needs removeChild first.
        require(child != localNodeId && child != upstreamPeerNodeId) {
            "Invalid downstream child"
        }
        require(childNodeId == null) {
            "A downstream child is already connected"
        }
        childNodeId = child
        // A media age bound is created only when boundedMediaAge is on. It uses a time-queue sizer
        // only when a timeQueue config is present.
        childMediaAgeBound =
            if (boundedMediaAge) {
                RelayMediaAgeBound(
                    timeQueue?.let { RelayTimeQueueSizer(it, frameIntervalMs) },
                    DebugTunables.relayDrainSustained,
                )
            } else {
                null
            }
        // A non-null audioLive selects an audio-live queue built only from its age bound.
        // Otherwise the video queue gets the thinning flags and media age bound and starts out
        // waiting for a keyframe.
        childQueue =
            audioLive?.let {
                RelayChildQueue(audioLive = AudioLiveRelayQueue(it.ageBound))
            } ?: RelayChildQueue(
                thinDiscardable = thinDiscardable,
                mediaAgeBound = childMediaAgeBound,
                layerThinning = layerThinning,
            ).also { queue ->
                queue.waitForKeyFrame()
            }
        // The header, config media and latest state are merged, de-duplicated by sequence and
        // ordered by sequence. Records whose forwarded() is null are then dropped. For example,
        // bootstrap sequences 5 and 9 with latestControl 7 return forwarded copies in the order 5,
        // 7, 9.
        return (bootstrap + listOfNotNull(latestControl))
            .distinctBy(MeshEnvelope::sequence)
            .sortedBy(MeshEnvelope::sequence)
            .mapNotNull(MeshEnvelope::forwarded)
    }

    @Synchronized
    fun removeChild(child: NodeId) {
        // Removing an id that is not the attached child does nothing.
        if (childNodeId != child) {
            return
        }
        // The queue reference is cleared before close runs, so no later call under the monitor can
        // reach the closed queue through this object.
        val removedQueue = childQueue
        childNodeId = null
        childQueue = null
        childMediaAgeBound = null
        removedQueue?.close()
    }

    @Synchronized
    fun resyncChild(child: NodeId) {
        // Only the video queue is gated on a keyframe; audio-live queues are left as they are.
        if (audioLive == null && childNodeId == child) {
            childQueue?.waitForKeyFrame()
        }
    }

    fun take(child: NodeId): MeshEnvelope? {
        // Only the queue lookup holds the monitor. The queue's own take runs after release, so
        // receive and the other synchronized methods are not held up by it.
        val queue = synchronized(this) {
            if (childNodeId != child) return null
            childQueue
        }
        return queue?.take()
    }

    @Synchronized
    fun queueDepth(child: NodeId): Int =
        if (childNodeId == child) childQueue?.size() ?: 0 else 0

    /** Backlog age of this child's queue; 0 for any other child. */
    @Synchronized
    fun backlogAgeMs(child: NodeId): Long =
        if (childNodeId == child) childQueue?.backlogAgeMs() ?: 0L else 0L

    /** Thinned frame count of this child's queue; 0 for any other child. */
    @Synchronized
    fun thinnedFrames(child: NodeId): Long =
        if (childNodeId == child) childQueue?.thinnedFrameCount() ?: 0L else 0L

    /** Dropped media count of this child's queue; 0 for any other child. */
    @Synchronized
    fun droppedMedia(child: NodeId): Long =
        if (childNodeId == child) childQueue?.droppedMediaCount() ?: 0L else 0L

    /** Sets the layer level on this child's queue; false for any other child. */
    fun setChildLayerLevel(child: NodeId, level: RelayChildLevel): Boolean =
        synchronized(this) { if (childNodeId == child) childQueue else null }
            ?.setLayerLevel(level) ?: false

    /** Layer stats of this child's queue; null for any other child. */
    fun childLayerStats(child: NodeId): RelayChildLayerStats? =
        synchronized(this) { if (childNodeId == child) childQueue else null }
            ?.layerStats()

    /** True while this child's queue holds any audio. */
    fun hasQueuedAudio(child: NodeId): Boolean =
        synchronized(this) { if (childNodeId == child) childQueue else null }
            ?.hasQueuedAudio() ?: false

    /** True when the head of this child's queue is audio. */
    fun headIsAudio(child: NodeId): Boolean =
        synchronized(this) { if (childNodeId == child) childQueue else null }
            ?.headIsAudio() ?: false

    /**
     * True from addChild until the matching removeChild.
     */
    @Synchronized
    fun hasChild(): Boolean = childNodeId != null

    /** Audio verdict of this child's queue; null for any other child. */
    fun audioVerdict(child: NodeId, nowMs: Long): AudioLiveChildHealth.Reason? =
        synchronized(this) { if (childNodeId == child) childQueue else null }
            ?.audioVerdict(nowMs)

    /** Audio records shed by this child's queue; 0 for any other child. */
    fun audioShedRecords(child: NodeId): Long =
        synchronized(this) { if (childNodeId == child) childQueue else null }
            ?.audioShedRecords() ?: 0L

    /**
     * The three setters only change the media age bound. They do nothing when boundedMediaAge is
     * off or the child does not match.
     */
    @Synchronized
    fun setChildAddedDelayMs(child: NodeId, delayMs: Int) {
        if (childNodeId == child) childMediaAgeBound?.childAddedDelayMs = delayMs
    }

    @Synchronized
    fun setChildDrainKbps(child: NodeId, kbps: Int) {
        if (childNodeId == child) childMediaAgeBound?.setDrainKbps(kbps)
    }

    @Synchronized
    fun setChildSustainedDrainKbps(child: NodeId, kbps: Int) {
        if (childNodeId == child) childMediaAgeBound?.setSustainedDrainKbps(kbps)
    }

    @Synchronized
    fun timeQueueSummary(child: NodeId): String? =
        if (childNodeId == child) childQueue?.timeQueueSummary() else null

    @Synchronized
    fun timeQueueState(child: NodeId): Pair<String, Boolean>? =
        if (childNodeId == child) childQueue?.timeQueueState() else null

    /**
     * When boundedMediaAge is off, the reported budget falls back to
     * BoundedMediaAge.streamQueueBudgetMs(0).
     */
    @Synchronized
    fun mediaAgeSummary(child: NodeId): String? =
        if (childNodeId == child) {
            childQueue?.let {
                "budgetMs=${childMediaAgeBound?.budgetMs() ?: BoundedMediaAge.streamQueueBudgetMs(0)} | ${it.mediaAgeSummary()}"
            }
        } else {
            null
        }

    /**
     * Called for every non-duplicate envelope, and it decides which records a future child
     * replays. Envelopes other than headers, media packets and stream state are not retained.
     */
    private fun remember(envelope: MeshEnvelope) {
        val type = EndToEndContentProtocol.inspect(envelope.payload).type
        when (type) {
            EndToEndContentType.STREAM_HEADER -> {
                // A second header throws after the envelope was already marked as seen, so a retry
                // of the same envelope is rejected as DUPLICATE.
                require(
                    bootstrap.none { EndToEndContentProtocol.inspect(it.payload).type == type },
                ) { "Forwarded stream sent more than one header" }
                bootstrap += envelope
            }

            EndToEndContentType.MEDIA_PACKET -> {
                // Flag bit 1 marks media that is kept for replay. Flag bit 8 separates records
                // that can start a new config batch from those that cannot.
                if (envelope.flags and 1 != 0) {
                    // A new config batch replaces the held video config records.
                    if (envelope.flags and 8 == 0) {
                        // Old records are purged only when onConfig reports a new batch. Records
                        // with flag bit 8 set survive the purge.
                        if (videoConfigBatch.onConfig()) {
                            bootstrap.removeAll(::isVideoConfigRecord)
                        }
                    }
                    bootstrap += envelope
                    // After the append, the oldest flag-bit-1 media is removed until at most
                    // MAX_CODEC_CONFIG_PACKETS remain. For example, a ninth such packet evicts the
                    // earliest one.
                    while (
                        bootstrap.count { record ->
                            EndToEndContentProtocol.inspect(record.payload).type ==
                                EndToEndContentType.MEDIA_PACKET &&
                                record.flags and 1 != 0
                        } > MAX_CODEC_CONFIG_PACKETS
                    ) {
                        val oldestIndex = bootstrap.indexOfFirst { record ->
                            EndToEndContentProtocol.inspect(record.payload).type ==
                                EndToEndContentType.MEDIA_PACKET &&
                                record.flags and 1 != 0
                        }
                        bootstrap.removeAt(oldestIndex)
                    }
                } else if (
                    // Media without flag bits 4 and 8 advances the config batch.
                    envelope.flags and 0xc == 0
                ) {
                    videoConfigBatch.onMedia()
                }
            }

            EndToEndContentType.STREAM_STATE -> latestControl = envelope

            else -> Unit
        }
    }

    /** Media packet with flag bit 1 set and flag bit 8 clear. */
    private fun isVideoConfigRecord(envelope: MeshEnvelope): Boolean =
        EndToEndContentProtocol.inspect(envelope.payload).type == EndToEndContentType.MEDIA_PACKET &&
            envelope.flags and 1 != 0 &&
            envelope.flags and 8 == 0

    /**
     * A rejection carries no forwarded envelope and empty target and waiting sets.
     */
    private fun rejected(reason: RelayRejection): RelayResult =
        RelayResult(
            forwarded = null,
            targetChildNodeIds = emptySet(),
            waitingChildNodeIds = emptySet(),
            rejected = reason,
        )

    private companion object {
        /** Most codec config packets held for joining children. */
        const val MAX_CODEC_CONFIG_PACKETS = 8
    }
}
