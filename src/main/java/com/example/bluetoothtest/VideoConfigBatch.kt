package com.example.bluetoothtest

/**
 * Tracks whether media arrived since the last config frame, to decide when a
 * pending batch must be flushed.
 */
class VideoConfigBatch {
    private var mediaSinceConfig = false

    /** Returns true when media arrived since the previous config. */
    fun onConfig(): Boolean {
        // Read then clear: back-to-back configs make the second return false.
        val shouldFlush = mediaSinceConfig
        mediaSinceConfig = false
        return shouldFlush
    }

    /**
     * Returns true when a restart keyframe follows media received since the last
     * config, so the previous batch must be flushed first.
     */
    fun onMedia(restartKeyFrame: Boolean = false): Boolean {
        // Only a restart keyframe after earlier media flushes; the first media after a config
        // never does.
        val flushPrevious = restartKeyFrame && mediaSinceConfig
        mediaSinceConfig = true
        return flushPrevious
    }
}
