/*
 * Records when video frames are meant to be released and matches later codec-render and texture
 * callbacks back to those releases. The releases and the event log are each held in a bounded
 * deque with its own overflow counters. recordRelease adds release intent for the current
 * generation. recordCodec and recordTexture share correlate, which looks up the matching release
 * and marks it as observed. Each public call goes through append, which numbers the event and
 * tallies it. snapshot copies all state under the same lock, and traceLines turns that copy into
 * log lines.
 */
package com.example.bluetoothtest

import java.util.ArrayDeque

/** Correlates release intent with codec and texture presentation notifications. */
class VideoPresentationTiming(
    private var generation: Long,
    private val capacity: Int = 128
) {
    /**
     * The observed flags start false and are set only when correlate reports a MATCHED result for
     * that side.
     */
    private data class Release(
        val mediaPtsUs: Long,
        val targetNs: Long,
        val callNs: Long,
        var codecObserved: Boolean = false,
        var textureObserved: Boolean = false
    )

    /**
     * A capacity of zero would make the size == capacity checks call removeFirst on an empty
     * deque, which throws.
     */
    init {
        require(capacity > 0)
    }

    private val releases = ArrayDeque<Release>()
    private val events = ArrayDeque<VideoPresentationTimingEvent>()
    /**
     * These cumulative tallies per (kind, match) are never trimmed, so they still count events
     * already evicted from the events deque.
     */
    private val counts = mutableMapOf<Pair<VideoPresentationEventKind, VideoPresentationMatch>, Long>()
    private var eventSequence = 0L
    private var releaseOverflows = 0L
    private var unobservedCodecOverflows = 0L
    private var unobservedTextureOverflows = 0L
    private var eventOverflows = 0L
    private var generationDiscardedReleases = 0L

    /**
     * Passing the current value does nothing. A new value drops every pending release but keeps
     * the event log and tallies.
     */
    @Synchronized
    fun beginGeneration(value: Long) {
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
        // A release from another generation is not stored for matching, but it is still logged as
        // STALE_GENERATION.
        val match = if (eventGeneration == generation) {
            VideoPresentationMatch.RECORDED
        } else {
            VideoPresentationMatch.STALE_GENERATION
        }
        if (match == VideoPresentationMatch.RECORDED) {
            // When the deque is full, the oldest release is evicted first. If a side never saw it,
            // that side's overflow counter also goes up.
            if (releases.size == capacity) {
                val removed = releases.removeFirst()
                releaseOverflows++
                if (!removed.codecObserved) unobservedCodecOverflows++
                if (!removed.textureObserved) unobservedTextureOverflows++
            }
            releases.addLast(Release(mediaPtsUs, targetNs, callNs))
        }
        // A release has no reported time, and its observed time is the call time, so
        // observedMinusTargetNs becomes callNs minus targetNs.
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
        // Codec callbacks match on media PTS in microseconds. Texture callbacks match on the
        // release target in nanoseconds.
        val candidates = if (eventGeneration != generation) emptyList() else releases.filter {
            if (codec) it.mediaPtsUs == identity else it.targetNs == identity
        }
        val match = when {
            eventGeneration != generation -> VideoPresentationMatch.STALE_GENERATION
            candidates.isEmpty() -> VideoPresentationMatch.UNMATCHED
            // Several releases with the same identity give AMBIGUOUS, and none of them is marked.
            candidates.size > 1 -> VideoPresentationMatch.AMBIGUOUS
            candidates.single().let { if (codec) it.codecObserved else it.textureObserved } ->
                VideoPresentationMatch.DUPLICATE
            else -> VideoPresentationMatch.MATCHED
        }
        // For a matched texture, this counts earlier releases whose texture was never seen. With
        // releases A, B, C where only A was seen, matching C gives 1.
        val unseen = if (!codec && match == VideoPresentationMatch.MATCHED) {
            val exact = candidates.single()
            // Identity (!==) is used because data-class equality would also stop at an earlier
            // release with identical fields.
            releases.takeWhile { it !== exact }.count { !it.textureObserved }
        } else 0
        // Only MATCHED sets a flag, so a DUPLICATE leaves the release as it was.
        candidates.singleOrNull()?.let {
            if (match == VideoPresentationMatch.MATCHED) {
                if (codec) it.codecObserved = true else it.textureObserved = true
            }
        }
        // Release fields stay null unless exactly one candidate exists. A codec event still
        // reports its own PTS.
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
        // Sequence numbers start at 1 and run across all kinds and matches, stale ones included.
        val recorded = event.copy(sequence = ++eventSequence)
        val key = event.kind to event.match
        counts[key] = (counts[key] ?: 0L) + 1L
        // Events are evicted separately from releases, so one may overflow while the other does
        // not.
        if (events.size == capacity) {
            events.removeFirst()
            eventOverflows++
        }
        events.addLast(recorded)
        return recorded
    }

    /**
     * The unobserved counts cover only releases still held, while evicted ones show up in the
     * overflow counters.
     */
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

fun VideoPresentationTimingSnapshot.traceLines(
    scopeNs: Long,
    report: Long,
    isFinal: Boolean,
    decoderName: String,
): List<String> {
    val prefix = "BENCHMARK video presentation v1"
    // An empty tally map prints as NONE rather than an empty field.
    val counts = cumulativeCounts.entries.joinToString(",") {
        "${it.key.first}.${it.key.second}:${it.value}"
    }.ifEmpty { "NONE" }
    val meta = "$prefix META scope=$scopeNs report=$report generation=$generation " +
        "final=$isFinal decoder=$decoderName rollingSamples=${events.size} " +
        "capacity=$capacity counts=$counts " +
        "unobservedCodec=$unobservedCodecReleases " +
        "unobservedTexture=$unobservedTextureReleases " +
        "releaseOverwrites=$releaseOverflows " +
        "unobservedCodecOverflows=$unobservedCodecOverflows " +
        "unobservedTextureOverflows=$unobservedTextureOverflows " +
        "eventOverwrites=$eventOverflows " +
        "generationDiscarded=$generationDiscardedReleases " +
        "generationScope=listener_or_current_decoder_not_buffer_epoch " +
        "optical=UNMEASURED"
    val columns = "$prefix COLUMNS scope=$scopeNs report=$report " +
        "seq,kind,match,generation,ptsUs,targetNs,releaseCallNs,reportedNs,observedNowNs," +
        "observedMinusTargetNs,reportedMinusTargetNs,codecListenerDelayNs," +
        "unseenEarlierTextureReleases"
    // Each event becomes one comma row in the COLUMNS order, with null fields written as NA.
    val rows = events.map { event ->
        listOf(
            event.sequence,
            event.kind,
            event.match,
            event.generation,
            event.mediaPtsUs,
            event.targetNs,
            event.releaseCallNs,
            event.reportedNs,
            event.observedNowNs,
            event.observedMinusTargetNs,
            event.reportedMinusTargetNs,
            event.codecListenerDelayNs,
            event.unseenEarlierTextureReleases,
        ).joinToString(",") { it?.toString() ?: "NA" }
    }
    val chunks = mutableListOf<String>()
    var current = StringBuilder()
    rows.forEach { row ->
        if (current.length + row.length + 1 > 2600) {
            chunks += current.toString()
            current = StringBuilder()
        }
        if (current.isNotEmpty()) current.append(';')
        current.append(row)
    }
    if (current.isNotEmpty()) chunks += current.toString()
    // Parts are numbered from 1, and with no events there are no DATA lines.
    val dataLines = chunks.mapIndexed { index, rowChunk ->
        "$prefix DATA scope=$scopeNs report=$report part=${index + 1}/${chunks.size} " +
            "rows=$rowChunk"
    }
    return listOf(meta, columns) + dataLines
}
