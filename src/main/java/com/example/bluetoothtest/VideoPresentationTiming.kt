package com.example.bluetoothtest

import java.util.ArrayDeque

/** Correlates release intent with codec and texture presentation notifications. */
class VideoPresentationTiming(
    private var generation: Long,
    private val capacity: Int = 128
) {
    /**
     * One queued release. Each observed flag is set at most once, and only by a MATCHED event of
     * that kind.
     */
    private data class Release(
        val mediaPtsUs: Long,
        val targetNs: Long,
        val callNs: Long,
        var codecObserved: Boolean = false,
        var textureObserved: Boolean = false
    )

    init {
        require(capacity > 0)
    }

    private val releases = ArrayDeque<Release>()
    private val events = ArrayDeque<VideoPresentationTimingEvent>()
    private val counts = mutableMapOf<Pair<VideoPresentationEventKind, VideoPresentationMatch>, Long>()
    private var eventSequence = 0L
    private var releaseOverflows = 0L
    private var unobservedCodecOverflows = 0L
    private var unobservedTextureOverflows = 0L
    private var eventOverflows = 0L
    private var generationDiscardedReleases = 0L

    @Synchronized
    fun beginGeneration(value: Long) {
        // Repeating the current generation keeps pending releases. A new one drops them but keeps
        // events and counts.
        if (value == generation) return
        generationDiscardedReleases += releases.size.toLong()
        releases.clear()
        generation = value
    }

    @Synchronized
    fun recordRelease(
        eventGeneration: Long,
        mediaPtsUs: Long,
        targetNs: Long,
        callNs: Long
    ): VideoPresentationTimingEvent {
        val match = if (eventGeneration == generation) {
            VideoPresentationMatch.RECORDED
        } else {
            VideoPresentationMatch.STALE_GENERATION
        }
        // Stale releases are still logged as events but never queued, so later notifications
        // cannot match them.
        if (match == VideoPresentationMatch.RECORDED) {
            // A full queue evicts the oldest release and counts which notifications it never
            // received.
            if (releases.size == capacity) {
                val removed = releases.removeFirst()
                releaseOverflows++
                if (!removed.codecObserved) unobservedCodecOverflows++
                if (!removed.textureObserved) unobservedTextureOverflows++
            }
            releases.addLast(Release(mediaPtsUs, targetNs, callNs))
        }
        return append(
            VideoPresentationTimingEvent(
                VideoPresentationEventKind.RELEASE,
                match,
                eventGeneration,
                mediaPtsUs,
                targetNs,
                callNs,
                null,
                callNs
            )
        )
    }

    @Synchronized
    fun recordCodec(
        eventGeneration: Long,
        renderedPtsUs: Long,
        reportedRenderNs: Long,
        listenerNowNs: Long
    ): VideoPresentationTimingEvent = correlate(
        VideoPresentationEventKind.CODEC,
        eventGeneration,
        renderedPtsUs,
        reportedRenderNs,
        listenerNowNs
    )

    @Synchronized
    fun recordTexture(
        eventGeneration: Long,
        timestampNs: Long,
        callbackNowNs: Long
    ): VideoPresentationTimingEvent = correlate(
        VideoPresentationEventKind.TEXTURE,
        eventGeneration,
        timestampNs,
        timestampNs,
        callbackNowNs
    )

    private fun correlate(
        kind: VideoPresentationEventKind,
        eventGeneration: Long,
        identity: Long,
        reportedNs: Long,
        nowNs: Long
    ): VideoPresentationTimingEvent {
        val codec = kind == VideoPresentationEventKind.CODEC
        // Codec notifications match on media PTS in microseconds, texture ones on the release
        // target in nanoseconds.
        val candidates = if (eventGeneration != generation) emptyList() else releases.filter {
            if (codec) it.mediaPtsUs == identity else it.targetNs == identity
        }
        val match = when {
            eventGeneration != generation -> VideoPresentationMatch.STALE_GENERATION
            candidates.isEmpty() -> VideoPresentationMatch.UNMATCHED
            candidates.size > 1 -> VideoPresentationMatch.AMBIGUOUS
            // Reached only with exactly one candidate. A second notification of the same kind for
            // it is DUPLICATE.
            candidates.single().let { if (codec) it.codecObserved else it.textureObserved } ->
                VideoPresentationMatch.DUPLICATE
            else -> VideoPresentationMatch.MATCHED
        }
        // Counts queued releases ahead of the matched one still lacking a texture callback. Three
        // earlier with one seen gives 2.
        val unseen = if (!codec && match == VideoPresentationMatch.MATCHED) {
            val exact = candidates.single()
            releases.takeWhile { it !== exact }.count { !it.textureObserved }
        } else 0
        // Flags change only on MATCHED, so ambiguous or duplicate notifications leave the queue
        // untouched.
        candidates.singleOrNull()?.let {
            if (match == VideoPresentationMatch.MATCHED) {
                if (codec) it.codecObserved = true else it.textureObserved = true
            }
        }
        val release = candidates.singleOrNull()
        return append(
            VideoPresentationTimingEvent(
                kind,
                match,
                eventGeneration,
                if (codec) identity else release?.mediaPtsUs,
                release?.targetNs,
                release?.callNs,
                reportedNs,
                nowNs,
                unseen
            )
        )
    }

    private fun append(event: VideoPresentationTimingEvent): VideoPresentationTimingEvent {
        // Sequence starts at 1 and is never reset by a new generation.
        val recorded = event.copy(sequence = ++eventSequence)
        val key = event.kind to event.match
        // Counts are bumped before eviction, so they cover every event appended, not just the
        // retained ones.
        counts[key] = (counts[key] ?: 0L) + 1L
        if (events.size == capacity) {
            events.removeFirst()
            eventOverflows++
        }
        events.addLast(recorded)
        return recorded
    }

    @Synchronized
    fun snapshot(): VideoPresentationTimingSnapshot =
        VideoPresentationTimingSnapshot(
            generation,
            capacity,
            events.toList(),
            counts.toMap(),
            releases.count { !it.codecObserved },
            releases.count { !it.textureObserved },
            releaseOverflows,
            unobservedCodecOverflows,
            unobservedTextureOverflows,
            eventOverflows,
            generationDiscardedReleases
        )
}
