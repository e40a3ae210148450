/*
 * Holds packets bound for one child behind a single ReentrantLock. `offer` sends each packet down
 * one path: the audio shed path, the layer-level check, the join key-frame gate, media-age
 * shedding or discardable thinning. Packets that survive are appended with their enqueue time, and
 * consumers drain them with `poll` or the blocking `take`. `setLayerLevel` and `waitForKeyFrame`
 * close the key-frame gate, and only a key frame passing through `offer` reopens it. `close` wakes
 * blocked takers, which return null once the queue is empty.
 */
package com.example.bluetoothtest

import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Per-child relay queue. Video is kept FIFO on the normal path; when a [RelayMediaAgeBound] is set,
 * queued video is shed as whole frames at codec-safe points, after which a join key frame is
 * required before video forwarding resumes.
 */
class RelayChildQueue(
    /** Shed discardable frames under backlog pressure. */
    private val thinDiscardable: Boolean = false,
    /** Non-null for video media; bounds queued video by media age. */
    private val mediaAgeBound: RelayMediaAgeBound? = null,
    /** Non-null for live audio; offers then take the audio shed path. */
    private val audioLive: AudioLiveRelayQueue? = null,
    /** Enables per-child layer levels (see [setLayerLevel]). */
    private val layerThinning: Boolean = false,
    private val nanoTime: () -> Long = System::nanoTime,
) {

    /**
     * The enqueue time in `nanoTime` units drives backlog age, media-age shedding, audio shed
     * planning and the wait statistics.
     */
    private class Queued(val envelope: MeshEnvelope, val atNs: Long)

    private val lock = ReentrantLock()
    private val notEmpty: Condition = lock.newCondition()
    private val packets = ArrayDeque<Queued>()
    /**
     * Running sum of queued payload sizes. `append` adds to it, and every removal path
     * (`removeFirst`, `removeQueued`, audio and media-age eviction) subtracts the evicted payload.
     */
    private var queuedBytes = 0L
    var thinnedFrames = 0L
        private set
    /**
     * Receives each forwarded video packet's queue wait in ms from `removeFirst`.
     * `mediaAgeSummary` reports its `take()` value.
     */
    private val videoWaitMax = WindowMax()
    /**
     * `Long.MIN_VALUE` marks that no key frame has been taken yet. Every grace check tests this
     * first, because `now - Long.MIN_VALUE` would overflow.
     */
    private var lastKeyFrameTakenNs = Long.MIN_VALUE
    /**
     * While true, `offer` refuses non-control, non-audio packets until a key frame arrives.
     */
    private var waitingForJoinKeyFrame = false
    private var closed = false
    private var layerLevel: RelayChildLevel = RelayChildLevel.FULL
    private var offeredFullBytes = 0L
    private var offeredBaseBytes = 0L
    private var lastOfferedKeyFrameBytes = 0
    private var lastDiscardableOfferedNs = Long.MIN_VALUE
    private var lastAudioOfferedNs = Long.MIN_VALUE
    private var layerThinnedFrames = 0L
    private var layerPausedFrames = 0L
    private val layerResumeRequests = RelayRecoveryBackoff()
    /**
     * Set on entering or leaving the AUDIO level. It lets KEEP-class packets bypass the gate and
     * makes refusals rate-limited through `layerResumeRequests`.
     */
    private var layerResumeWait = false

    fun offer(envelope: MeshEnvelope): ChildQueueOffer = lock.withLock {
        // Live audio queues skip the time sizer, layering, gating and thinning entirely.
        audioLive?.let { return offerAudio(it, envelope) }

        // Let the time sizer see every offered video packet.
        mediaAgeBound?.timeSizer?.onOffered(envelope.payload.size, envelope.isKeyFrame)

        // A non-null result means the level consumed the packet (thinned or paused), so it is not
        // queued.
        if (layerThinning) offerLayered(envelope)?.let { return it }

        // While a layer resume is pending, packets outside the shed classes pass through; video
        // waits for a key frame and retries the request through [layerResumeRequests].
        val allowBlockedNonClassified = layerResumeWait &&
            relayEnvelopeShedClass(envelope) == ShedClass.KEEP
        // Control and audio packets always pass the gate.
        if (waitingForJoinKeyFrame && !envelope.isControl && !envelope.isAudio && !allowBlockedNonClassified) {
            if (!envelope.isKeyFrame) {
                skippedBeforeJoin++
                return if (layerResumeWait) {
                    // The packet is refused either way; the result only reports whether a
                    // key-frame request was allowed now.
                    if (layerResumeRequests.tryRequest(nanoTime())) {
                        ChildQueueOffer.SHED_WAITING_FOR_KEYFRAME
                    } else {
                        ChildQueueOffer.SHED_DROPPED
                    }
                } else {
                    ChildQueueOffer.WAITING_FOR_JOIN_KEYFRAME
                }
            }
            // A key frame reopens the gate. When the gate came from a layer change, the shedder is
            // also reset here, so the resumed video starts with fresh shed state.
            waitingForJoinKeyFrame = false
            if (layerResumeWait) {
                layerResumeWait = false
                mediaAgeBound?.shedder?.reset()
            }
            append(envelope)
            return ChildQueueOffer.STARTED_AT_KEYFRAME
        }

        // Only packets the bound classifies as something other than KEEP can trigger media-age
        // shedding.
        mediaAgeBound?.let { bound ->
            val sc = bound.classify(envelope)
            if (sc != ShedClass.KEEP) {
                shedForMediaAge(bound, keyFrame = sc == ShedClass.KEY_FRAME)?.let { return it }
            }
        }

        // Thinning depends on the packet's discardable flag and on the age of the queue head,
        // whatever its type.
        if (thinDiscardable &&
            TemporalLayerThinning.shouldThin(envelope.isDiscardable, backlogAgeMsLocked())
        ) {
            thinnedFrames++
            return ChildQueueOffer.THINNED
        }

        append(envelope)
        return ChildQueueOffer.QUEUED
    }

    /**
     * Updates layer byte statistics and returns null to continue the normal path. For example, a
     * 1000-byte discardable non-key frame adds 1000 to full bytes only. A 5000-byte key frame adds
     * 5000 to both totals and becomes `lastOfferedKeyFrameBytes`.
     */
    private fun offerLayered(envelope: MeshEnvelope): ChildQueueOffer? {
        val shed = relayEnvelopeShedClass(envelope)
        val bytes = envelope.payload.size.toLong()
        val now = nanoTime()
        // KEEP-class packets are never thinned by level, and only audio among them counts toward
        // the byte totals.
        if (shed == ShedClass.KEEP) {
            if (envelope.isAudio) {
                lastAudioOfferedNs = now
                offeredFullBytes += bytes
                offeredBaseBytes += bytes
            }
            return null
        }
        offeredFullBytes += bytes
        val discardableVideo = envelope.isDiscardable && !envelope.isKeyFrame
        if (discardableVideo) {
            lastDiscardableOfferedNs = now
        } else {
            offeredBaseBytes += bytes
        }
        if (envelope.isKeyFrame) lastOfferedKeyFrameBytes = envelope.payload.size
        // FULL keeps everything, BASE drops only discardable non-key video, and AUDIO drops every
        // non-KEEP packet.
        return when (layerLevel) {
            RelayChildLevel.FULL -> null
            RelayChildLevel.BASE -> {
                if (discardableVideo) {
                    layerThinnedFrames++
                    ChildQueueOffer.LAYER_THINNED
                } else {
                    null
                }
            }
            RelayChildLevel.AUDIO -> {
                layerPausedFrames++
                ChildQueueOffer.LAYER_PAUSED
            }
        }
    }

    /**
     * Apply a child layer level. AUDIO removes queued video while retaining the rest; BASE removes
     * queued discardable video. Entering or leaving AUDIO makes video wait for the next join key
     * frame. Returns false when layer thinning is off or the level is unchanged.
     */
    fun setLayerLevel(level: RelayChildLevel): Boolean = lock.withLock {
        // No-op calls return false before any state changes.
        if (!layerThinning || level == layerLevel) return@withLock false
        val previous = layerLevel
        layerLevel = level
        when (level) {
            RelayChildLevel.FULL -> Unit
            RelayChildLevel.BASE -> removeQueued {
                relayEnvelopeShedClass(it) == ShedClass.VIDEO && it.isDiscardable
            }
            RelayChildLevel.AUDIO -> {
                removeQueued { relayEnvelopeShedClass(it) != ShedClass.KEEP }
                waitingForJoinKeyFrame = true
                layerResumeWait = true
                mediaAgeBound?.shedder?.reset()
            }
        }
        // Leaving AUDIO for FULL or BASE re-arms the gate, so video restarts only at a key frame.
        if (previous == RelayChildLevel.AUDIO) {
            layerResumeWait = true
            waitingForJoinKeyFrame = true
        }
        true
    }

    /**
     * Removed packets are counted as layer-thinned and their bytes leave `queuedBytes`.
     */
    private fun removeQueued(predicate: (MeshEnvelope) -> Boolean) {
        val iterator = packets.iterator()
        while (iterator.hasNext()) {
            val queued = iterator.next()
            if (predicate(queued.envelope)) {
                queuedBytes -= queued.envelope.payload.size.toLong()
                layerThinnedFrames++
                iterator.remove()
            }
        }
    }

    /**
     * The base-layer, audio and key-frame-grace flags are true only if the matching event happened
     * within its 3-second window.
     */
    fun layerStats(): RelayChildLayerStats = lock.withLock {
        val now = nanoTime()
        RelayChildLayerStats(
            level = layerLevel,
            offeredFullBytes = offeredFullBytes,
            offeredBaseBytes = offeredBaseBytes,
            lastKeyFrameBytes = lastOfferedKeyFrameBytes,
            hasBaseLayer = lastDiscardableOfferedNs != Long.MIN_VALUE &&
                now - lastDiscardableOfferedNs <= BASE_LAYER_RECENT_NS,
            hasAudio = lastAudioOfferedNs != Long.MIN_VALUE &&
                now - lastAudioOfferedNs <= AUDIO_RECENT_NS,
            keyFrameGrace = lastKeyFrameTakenNs != Long.MIN_VALUE &&
                now - lastKeyFrameTakenNs < RELAY_KEY_FRAME_GRACE_NS,
            thinnedFrames = layerThinnedFrames,
            pausedFrames = layerPausedFrames,
            shedEvents = mediaAgeBound?.shedder?.shedEvents ?: 0L,
            keyFrameRequests = layerResumeRequests.requests,
        )
    }

    /**
     * Appends first, then plans the shed over the whole queue including the new packet. The call
     * returns QUEUED even if that packet is itself evicted.
     */
    private fun offerAudio(audio: AudioLiveRelayQueue, envelope: MeshEnvelope): ChildQueueOffer {
        append(envelope)
        // Shed stale queued audio according to the live audio age bound.
        val nowNs = nanoTime()
        val nowMs = nowNs / 1_000_000L
        // Health sees only packets that can be shed.
        if (AudioLiveShed.isRelayEnvelopeSheddable(envelope, true)) audio.health.onQueued(nowMs)
        val plan = AudioLiveQueuePolicy.planShed(
            packets.map { AudioLiveQueued(AudioLiveShed.isRelayEnvelopeSheddable(it.envelope, true), it.atNs) },
            nowNs,
            audio.ageBound,
        )
        if (plan.isNotEmpty()) {
            // Indices are removed from highest to lowest so the remaining planned indices stay
            // valid.
            for (index in plan.sortedDescending()) {
                val evicted = packets.removeAt(index)
                queuedBytes -= evicted.envelope.payload.size.toLong()
            }
            audio.health.onShed(plan.size, nowMs)
            audio.shedRecords += plan.size
        }
        return ChildQueueOffer.QUEUED
    }

    fun audioVerdict(nowMs: Long): AudioLiveChildHealth.Reason? = lock.withLock {
        // Queues without live audio have no verdict.
        val live = audioLive ?: return null
        live.health.verdict(backlogAgeMsLocked(), nowMs)
    }

    fun audioShedRecords(): Long = lock.withLock { audioLive?.shedRecords ?: 0L }

    /** Media-age pressure: shed queued video only at codec-safe points via [planCodecSafeShed]. */
    private fun shedForMediaAge(bound: RelayMediaAgeBound, keyFrame: Boolean): ChildQueueOffer? {
        // The shedder keeps its own state across calls; this method only reports its decisions as
        // offer results.
        val shedder = bound.shedder
        val now = nanoTime()
        // While the shedder is dropping arriving video, this packet is refused without planning a
        // new shed.
        if (shedder.dropArrivingVideo(keyFrame)) {
            return keyFrameWaitResult(bound, now)
        }
        val oldestAge = oldestVideoAgeMsLocked(bound, now)
        // Grace holds for 3 s after a key frame leaves the queue, and is passed to the shedder's
        // decision.
        val keyFrameGrace = lastKeyFrameTakenNs != Long.MIN_VALUE &&
            (now - lastKeyFrameTakenNs) < RELAY_KEY_FRAME_GRACE_NS
        val budgetMs = bound.budgetMs()
        if (shedder.shouldShed(oldestAge, budgetMs, keyFrameGrace, now)) {
            // A queued key frame counts as usable only if it waited at most the budget. With a 200
            // ms budget, one queued 150 ms ago is usable and one queued 250 ms ago is not.
            val plan = planCodecSafeShed(
                packets.toList(),
                classify = { bound.classify(it.envelope) },
                usableKeyFrame = { (now - it.atNs) / 1_000_000L <= budgetMs },
            )
            for (index in plan.drop.sortedDescending()) {
                val evicted = packets.removeAt(index)
                queuedBytes -= evicted.envelope.payload.size.toLong()
            }
            shedder.recordShed(plan, plan.drop.size, now)
            // If the shed now awaits a key frame and the arriving packet is dropped, it is refused
            // after the eviction.
            if (plan.awaitKeyFrame && shedder.dropArrivingVideo(keyFrame)) {
                return keyFrameWaitResult(bound, now)
            }
        }
        // Null lets the caller go on to thinning and queueing.
        return null
    }

    /**
     * Requests go through the bound's recovery limiter; a suppressed request reports SHED_DROPPED
     * instead.
     */
    private fun keyFrameWaitResult(bound: RelayMediaAgeBound, now: Long): ChildQueueOffer =
        if (bound.recovery.tryRequest(now)) {
            ChildQueueOffer.SHED_WAITING_FOR_KEYFRAME
        } else {
            ChildQueueOffer.SHED_DROPPED
        }

    private fun oldestVideoAgeMsLocked(bound: RelayMediaAgeBound, now: Long): Long {
        // The oldest queued packet the bound does not classify as KEEP sets the age; with none the
        // age is 0.
        val p = packets.firstOrNull { bound.classify(it.envelope) != ShedClass.KEEP } ?: return 0L
        return ((now - p.atNs).coerceAtLeast(0L)) / 1_000_000L
    }

    fun timeQueueSummary(): String? = lock.withLock {
        mediaAgeBound?.timeQueueSummary(backlogAgeMsLocked())
    }

    fun timeQueueState(): Pair<String, Boolean>? = lock.withLock { mediaAgeBound?.timeQueueState() }

    fun mediaAgeSummary(): String = lock.withLock {
        val shedder = mediaAgeBound?.shedder
        // Each field falls back to zero or false when no media-age bound is set.
        val videoAgeMax = videoWaitMax.take()
        "videoQueueAgeMaxMs=$videoAgeMax | " +
            "shedEvents=${shedder?.shedEvents ?: 0L} | " +
            "shedFrames=${shedder?.shedFrames ?: 0L} | " +
            "keyFrameWaitFrames=${shedder?.keyFrameWaitFrames ?: 0L} | " +
            "awaitingKeyFrame=${shedder?.awaitingKeyFrame ?: false} | " +
            "keyFrameRequests=${mediaAgeBound?.keyFrameRequests ?: 0L} | " +
            "keyFrameRequestsSuppressed=${mediaAgeBound?.recovery?.suppressed ?: 0L} | " +
            "recoveryIntervalMs=${(mediaAgeBound?.recovery?.intervalNs ?: 0L) / 1_000_000L}"
    }

    /**
     * Non-blocking: returns null at once when the queue is empty.
     */
    fun poll(): MeshEnvelope? = lock.withLock { removeFirst() }

    @Throws(InterruptedException::class)
    fun take(): MeshEnvelope? = lock.withLock {
        // The loop re-checks after every wakeup. After `close`, remaining packets are still
        // returned, then null.
        while (packets.isEmpty() && !closed) notEmpty.await()
        removeFirst()
    }

    fun size(): Int = lock.withLock { packets.size }

    fun queuedBytes(): Long = lock.withLock { queuedBytes }

    fun backlogAgeMs(): Long = lock.withLock { backlogAgeMsLocked() }

    fun thinnedFrameCount(): Long = lock.withLock { thinnedFrames }

    /**
     * Sums every counter of media refused or removed, though the shed, thinned, layer-thinned and
     * paused counters are kept separately.
     */
    fun droppedMediaCount(): Long = lock.withLock {
        (mediaAgeBound?.shedder?.shedFrames ?: 0L) + thinnedFrames + layerThinnedFrames +
            layerPausedFrames
    }

    /** True if any audio packet is queued. */
    fun hasQueuedAudio(): Boolean = lock.withLock {
        packets.any { it.envelope.isAudio }
    }

    /** True if the head of the queue is audio. */
    fun headIsAudio(): Boolean = lock.withLock { packets.firstOrNull()?.envelope?.isAudio == true }

    /**
     * Make video wait for the next join key frame before forwarding again.
     */
    fun waitForKeyFrame() {
        lock.withLock { waitingForJoinKeyFrame = true }
    }

    /**
     * Counts non-key video refused by the join gate in `offer`.
     */
    var skippedBeforeJoin = 0L
        private set

    fun close() {
        lock.withLock {
            // Takers blocked in `take` wake and, if the queue is empty, return null.
            closed = true
            notEmpty.signalAll()
        }
    }

    /**
     * Age of the head packet, of any type, in ms. For example, queued at 10_000_000 ns with now at
     * 35_500_000 ns gives 25. Returns 0 when empty.
     */
    private fun backlogAgeMsLocked(): Long {
        val front = packets.firstOrNull() ?: return 0L
        return ((nanoTime() - front.atNs).coerceAtLeast(0L)) / 1_000_000L
    }

    private fun append(envelope: MeshEnvelope) {
        packets.addLast(Queued(envelope, nanoTime()))
        queuedBytes += envelope.payload.size.toLong()
        // Wakes one taker blocked in `take`.
        notEmpty.signal()
    }

    private fun removeFirst(): MeshEnvelope? {
        val removed = packets.removeFirstOrNull() ?: return null
        val envelope = removed.envelope
        queuedBytes -= envelope.payload.size.toLong()
        // The time sizer sees every departing packet, not just video.
        mediaAgeBound?.timeSizer?.onTaken(envelope.payload.size, removed.atNs, nanoTime())
        // Only video without flag bit 0 feeds the wait maximum and the key-frame grace clock.
        if (!envelope.isAudio && !envelope.isControl && (envelope.flags and 1) == 0) {
            // Track queue wait and key frame departures for video without flag bit 0.
            val now = nanoTime()
            videoWaitMax.record(((now - removed.atNs).coerceAtLeast(0L)) / 1_000_000L)
            if (envelope.isKeyFrame) {
                lastKeyFrameTakenNs = now
            }
        }
        return envelope
    }

    /**
     * All three recency windows are 3 seconds.
     */
    private companion object {
        const val BASE_LAYER_RECENT_NS: Long = 3_000_000_000L
        const val AUDIO_RECENT_NS: Long = 3_000_000_000L
        const val RELAY_KEY_FRAME_GRACE_NS: Long = 3_000_000_000L
    }
}
