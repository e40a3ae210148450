package com.example.bluetoothtest

/**
 * Measures the rate of frames as the renderer actually renders them.
 * Feed it the pts of every rendered frame; once [windowUs] of stream has
 * elapsed it answers with the frame count of the last window — a count
 * over a period IS a rate in fps.
 *
 * Pure (no Android types) so the window math is unit-testable.
 */
class DeliveredFrameRate(private val windowUs: Long = 1_000_000L) {
    private val timestamps = ArrayDeque<Long>()
    /**
     * MIN_VALUE means no window start yet.
     */
    private var startUs = Long.MIN_VALUE

    /**
     * Record one rendered frame. Returns the fps of the last full
     * window once [windowUs] of rendered stream has elapsed since the
     * first recorded frame, null otherwise (still warming up).
     */
    fun record(ptsUs: Long): Int? {
        // An equal pts counts as a repeat and also restarts the measurement.
        if (timestamps.isNotEmpty() && ptsUs <= timestamps.last()) {
            // Nonmonotonic / repeating renderer
            // timestamps must not block the counter forever — measurement
            // restarts from this frame.
            timestamps.clear()
            startUs = Long.MIN_VALUE
        }
        if (startUs == Long.MIN_VALUE) startUs = ptsUs
        timestamps.addLast(ptsUs)
        // Keeps pts in (ptsUs - windowUs, ptsUs]; frames 33_333 us apart give 30 in a 1 s window.
        // The deque is never empty here, since ptsUs was just added.
        while (timestamps.first() <= ptsUs - windowUs) timestamps.removeFirst()
        // The first answer comes only once a full window has passed since the start frame.
        if (ptsUs - startUs < windowUs) return null
        return timestamps.size
    }
}
