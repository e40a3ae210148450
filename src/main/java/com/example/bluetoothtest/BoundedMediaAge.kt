package com.example.bluetoothtest

import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.BlockingQueue

/**
 * Opt-in bounded-media-age policy: per-packet expiry derived from a finite
 * age budget, bounded queue shedding with key-frame repair, and decoded-frame
 * thinning. No-loss remains the default; everything here is inert until the
 * experimental tunable is enabled.
 *
 * Expiry is receiver-clock age derived from a per-stream base-delay
 * ASSUMPTION rather than a wire timestamp.
 */
object BoundedMediaAge {
    /** Master switch. */
    val enabled: Boolean get() = DebugTunables.experimentalBoundedMediaAge

    /**
     * Defensive capacity for a queue that may hold transient must-deliver
     * controls: never less than 256, whatever the nominal [capacity].
     */
    fun criticalHeadroom(capacity: Int): Int = maxOf(capacity, 256)

    /**
     * Whether the relay CHILD dataplane runs the bounded policy: either the
     * global switch or the relay-child-only switch enables it.
     */
    fun relayChildEnabled(
        global: Boolean = enabled,
        relayChildOnly: Boolean = DebugTunables.experimentalRelayChildMediaAge,
    ): Boolean = global || relayChildOnly

    /** Neutral label for diagnostics / metadata. */
    fun policyLabel(enabled: Boolean = BoundedMediaAge.enabled): String =
        if (enabled) "bounded-experimental" else "noloss"

    // ---- Viewer-stream age budget ------------------------------------------

    /** Assumed viewer base playback delay: the AUTO profile's delay. */
    val ASSUMED_VIEWER_BASE_DELAY_MS: Long = PlaybackDelayProfile.AUTO.delayMs

    /** Whole-stream age budget. */
    const val STREAM_AGE_BUDGET_MS: Long = 2_000

    /** Floor on the stream queue budget, so a large assumed base delay never
     *  shrinks the budget to zero. */
    const val MIN_STREAM_QUEUE_MS: Long = 400

    /** Per-viewer stream queue max-age: [STREAM_AGE_BUDGET_MS] minus the
     *  assumed viewer base delay minus the viewer's added delay, clamped at
     *  [MIN_STREAM_QUEUE_MS]. */
    fun streamQueueBudgetMs(
        viewerAddedDelayMs: Int,
        viewerBaseDelayMs: Long = ASSUMED_VIEWER_BASE_DELAY_MS,
    ): Long =
        maxOf(
            STREAM_AGE_BUDGET_MS - viewerBaseDelayMs - maxOf(viewerAddedDelayMs, 0),
            MIN_STREAM_QUEUE_MS,
        )

    /** Assumed call base playback delay: the largest delay among the
     *  playback profiles labelled "Call". */
    val ASSUMED_PEER_CALL_BASE_DELAY_MS: Long =
        PlaybackDelayProfile.entries.filter { it.stabilityLabel == "Call" }.maxOf { it.delayMs }

    // ---- Call-video per-frame expiry ----------------------------------------

    /** Call audio+video mouth-to-ear latency ceiling. */
    const val CALL_MOUTH_TO_EAR_BUDGET_MS: Long = 400

    /** Floor on the derived call-video queue budget. */
    const val MIN_CALL_VIDEO_QUEUE_MS: Long = 100

    /** Whether a budget-stale non-key frame may be skipped for [codecId];
     *  only codec id 3 allows it. */
    fun nonReferenceSkipAllowed(codecId: Int): Boolean = codecId == 3

    /** Call-video queue max-age: [CALL_MOUTH_TO_EAR_BUDGET_MS] minus the
     *  peer's base and added delays, clamped to [[MIN_CALL_VIDEO_QUEUE_MS],
     *  [CALL_MOUTH_TO_EAR_BUDGET_MS]]. */
    fun callVideoQueueBudgetMs(
        peerAddedDelayMs: Int,
        peerBaseDelayMs: Long,
    ): Long =
        (CALL_MOUTH_TO_EAR_BUDGET_MS - peerBaseDelayMs.coerceAtLeast(0L) - maxOf(peerAddedDelayMs, 0))
            .coerceIn(MIN_CALL_VIDEO_QUEUE_MS, CALL_MOUTH_TO_EAR_BUDGET_MS)

    /** Decoded-display thinning threshold: half the queue budget. */
    fun thinThresholdMs(budgetMs: Long): Long = budgetMs / 2

    // ---- Rate-limited recovery paths ---------------------------------------

    /** At most one shed-triggered key-frame request per window. */
    const val KEY_FRAME_REREQUEST_NS = 1_500_000_000L

    // ---- Cooldowns -----------------------------------------------------------

    /** Per-viewer stream shed cooldown. */
    const val STREAM_SHED_COOLDOWN_NS = 4_000_000_000L

    /** Call-video repeated-shed cooldown. */
    const val CALL_SHED_COOLDOWN_NS = 1_500_000_000L

    /** Calm period required before a relay audience recovers a tier. */
    const val RELAY_RECOVERY_CALM_NS = 60_000_000_000L

    /** Ceiling on the print interval during relay recovery. */
    const val RELAY_RECOVERY_MAX_INTERVAL_NS = 15_000_000_000L
}

private const val WRITER_WAIT_SLICE_MS = 100L

/**
 * Any bit in 0x0d keeps the item, and it is tested before 0x02, so flags carrying both bits are
 * kept rather than classed as key frames.
 */
fun callMediaShedClass(flags: Int): ShedClass =
    when {
        flags and 0x0d != 0 -> ShedClass.KEEP
        flags and 0x02 != 0 -> ShedClass.KEY_FRAME
        else -> ShedClass.VIDEO
    }

fun <T> shedAtomically(
    lock: Any,
    queue: BlockingQueue<T>,
    classify: (T) -> ShedClass,
    usableKeyFrame: (T) -> Boolean,
): Pair<ShedPlan, List<T>> =
    synchronized(lock) {
        // Planning and removal happen under the same lock, so the indexes in the plan still match
        // the snapshot when items are removed.
        val snapshot = queue.toList()
        val plan = planCodecSafeShed(snapshot, classify, usableKeyFrame)
        if (plan.drop.isEmpty()) {
            return@synchronized plan to emptyList()
        }
        // Items are matched by identity, so an equal but distinct queued item is never removed.
        val selected = Collections.newSetFromMap(IdentityHashMap<T, Boolean>())
        plan.drop.forEach { index -> selected += snapshot[index] }
        val removed = ArrayList<T>(selected.size)
        val iterator = queue.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (selected.contains(item)) {
                iterator.remove()
                removed += item
            }
        }
        plan to removed
    }

@Throws(InterruptedException::class)
fun <T> takeNextUnderLock(
    lock: Any,
    queue: BlockingQueue<T>,
    isPriority: (T) -> Boolean,
    timeoutMs: Long?,
): T? {
    // A null timeout waits until an item arrives. The deadline is fixed before locking, so waiting
    // for the lock counts against it.
    val deadlineNs = timeoutMs?.let { System.nanoTime() + it * 1_000_000L }
    synchronized(lock) {
        while (true) {
            // A priority item is taken ahead of any older items.
            val priorityCandidate = queue.firstOrNull(isPriority)
            if (priorityCandidate != null && queue.remove(priorityCandidate)) return priorityCandidate
            queue.poll()?.let { return it }
            // Waits are capped at 100 ms so the queue is rechecked without a notify. At least 1 ms
            // is waited, because wait(0) never times out. For example, 250 ms left waits 100 ms,
            // and 0.4 ms left waits 1 ms.
            val waitMs = if (deadlineNs == null) {
                WRITER_WAIT_SLICE_MS
            } else {
                val remainingNs = deadlineNs - System.nanoTime()
                if (remainingNs <= 0L) return null
                (remainingNs / 1_000_000L).coerceIn(1L, WRITER_WAIT_SLICE_MS)
            }
            (lock as Object).wait(waitMs)
        }
    }
}

@Throws(InterruptedException::class)
fun <T> putUnderLock(lock: Any, queue: BlockingQueue<T>, item: T) {
    synchronized(lock) {
        // notifyAll wakes any taker blocked in takeNextUnderLock on the same lock.
        queue.put(item)
        (lock as Object).notifyAll()
    }
}

fun <T> offerCodecSafely(
    lock: Any,
    queue: BlockingQueue<T>,
    item: T,
    capacity: Int,
    critical: Boolean,
    classify: (T) -> ShedClass,
): BoundedOffer<T> = synchronized(lock) {
    if (queue.size < capacity && queue.offer(item)) return@synchronized BoundedOffer(true, emptyList(), false, false)
    val itemIsKeyFrame = classify(item) == ShedClass.KEY_FRAME
    val shed = ArrayList<T>()
    var awaitKeyFrame = false
    // The first pass keeps the newest key frame; the second treats no queued key frame as usable.
    for (keepNewestKeyFrame in booleanArrayOf(true, false)) {
        val (plan, removed) = shedAtomically(lock, queue, classify) { keepNewestKeyFrame }
        shed += removed
        // A key frame is awaited only if media was actually removed.
        if (removed.isNotEmpty() && plan.awaitKeyFrame) awaitKeyFrame = true
        if (queue.size < capacity) break
    }
    // An incoming key frame is itself a decoding restart point.
    if (itemIsKeyFrame) awaitKeyFrame = false
    if (!critical) {
        // Non-critical items are admitted only within capacity and when no key frame is awaited.
        val queuedWithinContract = !awaitKeyFrame && queue.size < capacity && queue.offer(item)
        return@synchronized if (queuedWithinContract) {
            BoundedOffer(true, shed, false, false)
        } else {
            BoundedOffer(false, shed, true, false)
        }
    }
    // Critical items may exceed capacity. They fail only when the queue itself rejects them.
    if (queue.offer(item)) return@synchronized BoundedOffer(true, shed, awaitKeyFrame, false)
    BoundedOffer(false, shed, awaitKeyFrame, true)
}

/**
 * Drops every non-KEEP item older than the newest usable key frame. If no usable
 * key frame is queued, every non-KEEP item is dropped and the plan asks to await
 * a key frame.
 */
fun <T> planCodecSafeShed(
    items: List<T>,
    classify: (T) -> ShedClass,
    usableKeyFrame: (T) -> Boolean = { true },
): ShedPlan {
    val classes = items.map(classify)
    // Despite its name, this is the last (newest) usable key frame. For [VIDEO, KEY_FRAME, KEEP,
    // KEY_FRAME, VIDEO], index 3 is chosen and indexes 0 and 1 are dropped. An empty list drops
    // nothing but still asks to await a key frame.
    val oldestKeyFrame = classes.indices.lastOrNull {
        classes[it] == ShedClass.KEY_FRAME && usableKeyFrame(items[it])
    }
    return if (oldestKeyFrame != null) {
        ShedPlan(
            classes.indices.filter { it < oldestKeyFrame && classes[it] != ShedClass.KEEP },
            false,
        )
    } else {
        ShedPlan(
            classes.indices.filter { classes[it] != ShedClass.KEEP },
            true,
        )
    }
}

fun relayEnvelopeShedClass(envelope: MeshEnvelope): ShedClass {
    if (envelope.isAudio) return ShedClass.KEEP
    if (envelope.isControl) return ShedClass.KEEP
    if (envelope.flags and 0x25 != 0) {
        return ShedClass.KEEP
    }
    // A payload that fails inspection yields null and is kept.
    val type = runCatching { EndToEndContentProtocol.inspect(envelope.payload).type }.getOrNull()
    // Only media packets may be shed.
    if (type != EndToEndContentType.MEDIA_PACKET) return ShedClass.KEEP
    return if (envelope.isKeyFrame) ShedClass.KEY_FRAME else ShedClass.VIDEO
}

/**
 * Benchmark launches use the benchmark extra; otherwise the stored choice applies.
 */
fun relayChildMediaAgeSetting(
    benchmarkLaunch: Boolean,
    benchmarkExtra: Boolean,
    storedChoice: Boolean,
): Boolean = if (benchmarkLaunch) benchmarkExtra else storedChoice
