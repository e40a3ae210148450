package com.example.bluetoothtest

/**
 * Rebuild escalation for the stall path.
 *
 * The first stall rebuilds on the same codec; later stalls exclude the
 * suspect and rebuild when another candidate exists, otherwise rebuild
 * the same codec again. Once more than [maxStalls] stalls have been seen
 * without a healthy window in between, rebuilds stop.
 */
class DecoderStallEscalation(
    private val maxStalls: Int = 3,
) {
    enum class Action { LOG_ONLY, REBUILD_SAME, EXCLUDE_AND_REBUILD, GIVE_UP }

    private var stalls = 0
    private var framesSinceStall = 0

    /** Total stalls observed since the last healthy window (instrumentation). */
    val stallCount: Int get() = stalls

    /**
     * @param recoveryEnabled the stall-recovery switch; off → log-only.
     * @param otherCandidateExists another codec is available to fall back to.
     */
    fun next(recoveryEnabled: Boolean, otherCandidateExists: Boolean): Action {
        // Counted even with recovery off, and framesSinceStall restarts so the healthy window is
        // measured from the latest stall.
        stalls++
        framesSinceStall = 0
        if (!recoveryEnabled) return Action.LOG_ONLY
        return when {
            // With maxStalls 3, stall 1 rebuilds the same codec, stalls 2 and 3 exclude or
            // rebuild, and the 4th gives up.
            stalls > maxStalls -> Action.GIVE_UP
            stalls == 1 -> Action.REBUILD_SAME
            otherCandidateExists -> Action.EXCLUDE_AND_REBUILD
            // No alternative: keep rebuilding the same codec until the cap stops us.
            else -> Action.REBUILD_SAME
        }
    }

    /** A frame reached the surface; after a sustained healthy window the
     *  escalation state resets so spaced-out stalls keep getting the lesser
     *  treatment. */
    fun onFrameRendered() {
        // Nothing to forgive, so healthy frames are not counted.
        if (stalls == 0) return
        framesSinceStall++
        if (framesSinceStall >= DecoderWatchdogLimits.HEALTHY_FRAMES) {
            // Reached after HEALTHY_FRAMES (60) rendered frames with no stall between them.
            stalls = 0
            framesSinceStall = 0
        }
    }
}
