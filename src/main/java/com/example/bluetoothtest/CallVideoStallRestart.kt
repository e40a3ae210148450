package com.example.bluetoothtest

/**
 * Stall-restart policy for the call video decoder. The first stall rebuilds
 * the same decoder; later stalls exclude the stalled decoder and try the
 * next one; reaching the stall limit stops video only, while voice
 * continues. A render-healthy decoder resets the stall count.
 */
class CallVideoStallRestart(
    val enabled: Boolean,
    private val onStatus: (String) -> Unit,
    private val onKeyFrameNeeded: () -> Unit,
    private val onRemoteVideoActive: (Boolean) -> Unit,
    private val log: (String) -> Unit = {},
    private val maxStalls: Int = MAX_STALLS,
    private val healthyFrames: Int = 60
) {
    companion object {
        const val RECOVERING_STATUS = "Recovering remote video; audio and call remain connected"
        const val VIDEO_STOPPED_STATUS = "Video stopped on this phone; voice continues"

        /** Stall budget before the video-only stop. */
        const val MAX_STALLS = 3

        /** Host-side output wait while restart is enabled. */
        const val QUEUE_WAIT_MS = 1_500L
    }

    enum class Action(val label: String) {
        REBUILD_SAME("rebuild_same"),
        EXCLUDE_AND_TRY_NEXT("exclude_try_next"),
        STOP_VIDEO("stop_video")
    }

    private val excluded = LinkedHashSet<String>()
    private var stalls = 0
    private var restarts = 0

    var videoStopped: Boolean = false
        private set

    val excludedDecoders: Set<String> get() = excluded.toSet()

    /** Queue wait in nanoseconds, or null when restart is disabled. */
    val queueWaitNs: Long? get() = if (enabled) QUEUE_WAIT_MS * 1_000_000L else null

    /** Only an enabled policy handles decoder stalls. */
    fun handles(error: Throwable): Boolean = enabled && error is DecoderStalledException

    /**
     * Handle one stall. Returns true when the caller should feed a
     * key-frame retry to a freshly built decoder target.
     */
    fun onStall(
        stall: DecoderStalledException,
        decoderName: String,
        renderedFrames: Int,
        closeDecoder: () -> Unit
    ): Boolean {
        // This throws IllegalStateException when the policy is disabled.
        check(handles(stall)) { "call video restart is off" }
        if (videoStopped) {
            // Video already stopped: close and stay closed.
            runCatching(closeDecoder)
            return false
        }
        // If the decoder rendered enough frames before this stall, the stall counts as the first
        // again. With maxStalls 3 the sequence is rebuild, then exclude, then stop.
        if (renderedFrames >= healthyFrames) stalls = 0
        stalls++
        val action = when {
            stalls >= maxStalls -> Action.STOP_VIDEO
            stalls == 1 -> Action.REBUILD_SAME
            else -> Action.EXCLUDE_AND_TRY_NEXT
        }
        // The first stall keeps the decoder eligible. Only repeat stalls exclude it.
        if (action == Action.EXCLUDE_AND_TRY_NEXT) excluded.add(decoderName)
        // `restarts` counts rebuilds and exclusions, but not the stop.
        if (action != Action.STOP_VIDEO) restarts++
        runCatching(closeDecoder)
        val exclusions = excluded.joinToString(",").ifEmpty { "none" }
        log(
            "call_video_restart: stall=$stalls | decoder=$decoderName" +
                " | rendered=$renderedFrames | action=${action.label}" +
                " | restarts=$restarts | excluded=$exclusions" +
                " | queueWaitMs=$QUEUE_WAIT_MS" +
                " | cause=${stall.message}"
        )
        // The stop is terminal, because `videoStopped` is never cleared.
        if (action == Action.STOP_VIDEO) {
            videoStopped = true
            onRemoteVideoActive(false)
            onStatus(VIDEO_STOPPED_STATUS)
            return false
        }
        onStatus(RECOVERING_STATUS)
        onKeyFrameNeeded()
        return true
    }
}
