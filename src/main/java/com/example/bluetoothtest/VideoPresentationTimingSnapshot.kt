/*
 * Carries, as one value, a generation's capacity, event list, cumulative counts keyed by event
 * kind and match, and counters for unobserved releases, overflows and generation-discarded
 * releases.
 */
package com.example.bluetoothtest

data class VideoPresentationTimingSnapshot(
    val generation: Long,
    val capacity: Int,
    val events: List<VideoPresentationTimingEvent>,
    val cumulativeCounts: Map<Pair<VideoPresentationEventKind, VideoPresentationMatch>, Long>,
    val unobservedCodecReleases: Int,
    val unobservedTextureReleases: Int,
    val releaseOverflows: Long,
    val unobservedCodecOverflows: Long,
    val unobservedTextureOverflows: Long,
    val eventOverflows: Long,
    val generationDiscardedReleases: Long,
)
