package com.example.bluetoothtest

/**
 * Skips video packets while no surface is ready and limits key-frame requests to one per
 * [KEY_FRAME_REQUEST_INTERVAL_NS].
 */
internal class VideoSurfaceWait {
    enum class Action {
        DECODE,
        SKIP,
        SKIP_AND_REQUEST_KEY_FRAME
    }

    var skipped = 0L
        private set

    /**
     * MIN_VALUE means no request yet, so the first skipped packet always requests a key frame.
     */
    private var lastRequestNs = Long.MIN_VALUE

    fun onVideoPacket(surfaceReady: Boolean, nowNs: Long): Action {
        if (surfaceReady) return Action.DECODE
        skipped++
        if (lastRequestNs != Long.MIN_VALUE && nowNs - lastRequestNs < KEY_FRAME_REQUEST_INTERVAL_NS) {
            return Action.SKIP
        }
        lastRequestNs = nowNs
        return Action.SKIP_AND_REQUEST_KEY_FRAME
    }

    companion object {
        const val KEY_FRAME_REQUEST_INTERVAL_NS = 1_000_000_000L
    }
}
