package com.example.bluetoothtest

/**
 * Window for Visible by ID, measured in rotation epochs. [MAX_MS] is only a sanity guard; the
 * authority is the rotation epoch.
 */
object VisibleByHandleWindow {
    /**
     * The start plus this minimum rounds up to an epoch boundary. With 900 s epochs and a start at
     * 1000 s, endEpoch is 2, so the exposure lasts until 1800 s.
     */
    const val MIN_SECONDS = 600L
    /**
     * Rounding up adds at most one epoch less a second, so a real exposure always stays under this
     * bound.
     */
    val MAX_MS: Long get() = (RotatingDiscoveryIds.epochSeconds + MIN_SECONDS) * 1000L

    /** Publisher side: the first rotation epoch the exposure must still span. */
    fun endEpoch(startUnixSeconds: Long): Long =
        Math.floorDiv(startUnixSeconds + MIN_SECONDS + RotatingDiscoveryIds.epochSeconds - 1,
            RotatingDiscoveryIds.epochSeconds)

    /** Resolver side: an exposure announcing first rotation [endEpoch] is honored until that epoch. */
    fun isActive(endEpoch: Long, nowUnixSeconds: Long): Boolean =
        endEpoch >= 0 && RotatingDiscoveryIds.wallEpoch(nowUnixSeconds) < endEpoch
}
