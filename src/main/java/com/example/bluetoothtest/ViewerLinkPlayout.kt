package com.example.bluetoothtest

/**
 * Builds the clock that paces one link's arrivals.
 *
 * When [relaying], [relayJoinReserveMs] is reserved on the new clock.
 */
internal fun newViewerLinkPlayoutClock(
    profile: PlaybackDelayProfile,
    delayOverrideMs: Long,
    relaying: Boolean,
    relayJoinReserveMs: Long,
): MediaPlayoutClock {
    val clock = profile.newPlayoutClock(delayOverrideMs)
    // The reserve is applied before the clock is returned, so a relayed link's clock has it from
    // the start. A non-relayed clock is returned as built.
    if (relaying) clock.reserve(relayJoinReserveMs)
    return clock
}
