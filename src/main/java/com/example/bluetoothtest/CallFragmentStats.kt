/*
 * Accumulates fragment, frame, payload, chunk-size and interleaved-audio wait counters over a
 * reporting window. takeWindow closes the window once minWindowNs has passed, or at once when
 * forced, returns a snapshot and resets the counters, all under the object's lock.
 */
package com.example.bluetoothtest

/** Per-window fragmentation and interleaved-audio counters. */
internal class CallFragmentStats(private val nanoTime: () -> Long = System::nanoTime) {
    private var windowStartNs = nanoTime()
    private var fragments = 0L
    private var frames = 0L
    private var payloadBytes = 0L
    /**
     * Starts at Int.MAX_VALUE so the first fragment sets it; it is reported only when at least one
     * fragment was counted.
     */
    private var chunkMin = Int.MAX_VALUE
    private var chunkMax = 0
    private var chunkLast = 0
    private var audioInterleaved = 0L
    private var audioWaitMaxMs = 0L
    private var audioWaitSumMs = 0L
    /**
     * Holds the last rate seen; takeWindow does not reset it, so it carries into later windows.
     */
    private var rate = FragmentRate.UNKNOWN

    @Synchronized fun onFragment(chunkBytes: Int, rate: FragmentRate) {
        fragments++
        payloadBytes += chunkBytes.toLong()
        chunkMin = minOf(chunkMin, chunkBytes)
        chunkMax = maxOf(chunkMax, chunkBytes)
        chunkLast = chunkBytes
        this.rate = rate
    }

    @Synchronized fun onFrameDone() { frames++ }

    @Synchronized fun onAudio(waitMs: Long) {
        audioInterleaved++
        audioWaitSumMs += waitMs
        audioWaitMaxMs = maxOf(audioWaitMaxMs, waitMs)
    }

    @Synchronized fun takeWindow(minWindowNs: Long, force: Boolean = false): CallFragmentWindow? {
        val now = nanoTime()
        if (!force && now - windowStartNs < minWindowNs) return null
        // A window with no fragments yields null, yet the counters below still reset, so its frame
        // and audio counts are dropped.
        val snapshot = if (fragments == 0L) null else CallFragmentWindow(
            windowMs = (now - windowStartNs) / 1_000_000L,
            fragments = fragments,
            frames = frames,
            payloadBytes = payloadBytes,
            chunkMin = chunkMin,
            chunkMax = chunkMax,
            chunkLast = chunkLast,
            audioInterleaved = audioInterleaved,
            audioWaitMaxMs = audioWaitMaxMs,
            audioWaitSumMs = audioWaitSumMs,
            rate = rate,
        )
        windowStartNs = now
        fragments = 0L
        frames = 0L
        payloadBytes = 0L
        chunkMin = Int.MAX_VALUE
        chunkMax = 0
        chunkLast = 0
        audioInterleaved = 0L
        audioWaitMaxMs = 0L
        audioWaitSumMs = 0L
        return snapshot
    }
}
