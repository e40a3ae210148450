package com.example.bluetoothtest

/**
 * Pause/resume decision for call media: when video has been silent for a while
 * although audio still arrives, the link is judged unable to carry video and media
 * is paused; renewed video resumes it.
 */
class WeakLinkPauseWatch(
    /** How long video may stay silent while audio is still recent before media is paused. */
    private val pauseAfterMs: Long = 3_000L,
    /** Audio counts as recent when a datagram arrived within this window. */
    private val audioRecentMs: Long = 1_500L,
) {
    /** True once this watch has paused the call for a weak link. */
    var paused: Boolean = false
        private set

    // Guarded by the watch's own monitor.
    private var sourceVideoOff: Boolean = false
    private var lastVideoMs: Long = Long.MIN_VALUE
    private var lastAudioMs: Long = Long.MIN_VALUE

    /** The video source was turned off or on. While it is off, missing video never
     *  pauses media. Returns the new paused state if it changed, else null. */
    fun setSourceVideoOff(off: Boolean, nowMs: Long): Boolean? =
        synchronized(this) {
            sourceVideoOff = off
            // Toggling the source restarts the silence timer, so turning video back on does not
            // pause at once on the old gap.
            lastVideoMs = nowMs
            evaluate(nowMs)
        }

    fun onVideo(nowMs: Long): Boolean? =
        synchronized(this) {
            lastVideoMs = nowMs
            evaluate(nowMs)
        }

    fun onAudio(nowMs: Long): Boolean? =
        synchronized(this) {
            lastAudioMs = nowMs
            evaluate(nowMs)
        }

    /** Returns the new paused state when it changes, null when it stays the same. */
    private fun evaluate(nowMs: Long): Boolean? {
        // Nothing pauses until audio and video have each been seen once. With the defaults, video
        // at 0 and audio at 2_500, evaluated at 3_000, this pauses.
        val shouldPause =
            !sourceVideoOff &&
                lastVideoMs != Long.MIN_VALUE &&
                lastAudioMs != Long.MIN_VALUE &&
                nowMs - lastAudioMs <= audioRecentMs &&
                nowMs - lastVideoMs >= pauseAfterMs
        // Only changes are reported, so callers act once per transition.
        if (shouldPause == paused) return null
        paused = shouldPause
        return shouldPause
    }
}
