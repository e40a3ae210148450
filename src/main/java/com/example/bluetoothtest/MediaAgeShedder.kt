/*
 * Decides when a late video queue is shed, and after a shed whose plan asks for it, drops arriving
 * video until a key frame. The caller checks shouldShed, calls recordShed after shedding, and
 * passes each arriving frame through dropArrivingVideo.
 */
package com.example.bluetoothtest

/** Video cannot rejoin a predictive stream behind a missing reference frame. */
class MediaAgeShedder(private val cooldownNs: Long) {
    var awaitingKeyFrame = false
        private set
    var keyFrameWaitFrames = 0L
        private set
    var shedEvents = 0L
        private set
    var shedFrames = 0L
        private set

    /**
     * Long.MIN_VALUE means no shed yet, so the first shed skips the cooldown.
     */
    private var lastShedNs = Long.MIN_VALUE

    /**
     * The key frame itself ends the wait and is kept; each non-key frame before it is counted and
     * dropped.
     */
    fun dropArrivingVideo(keyFrame: Boolean): Boolean {
        if (!awaitingKeyFrame) return false
        if (keyFrame) {
            awaitingKeyFrame = false
            return false
        }
        keyFrameWaitFrames++
        shedFrames++
        return true
    }

    fun shouldShed(
        queueAgeMs: Long,
        budgetMs: Long,
        largeFrameGrace: Boolean,
        nowNs: Long,
    ): Boolean = !awaitingKeyFrame && !largeFrameGrace && queueAgeMs > budgetMs &&
        (lastShedNs == Long.MIN_VALUE || nowNs - lastShedNs >= cooldownNs)

    fun recordShed(plan: ShedPlan, removed: Int, nowNs: Long) {
        lastShedNs = nowNs
        shedEvents++
        shedFrames += removed
        if (plan.awaitKeyFrame) awaitingKeyFrame = true
    }

    fun countDropped(frames: Long = 1) {
        shedFrames += frames
    }

    /**
     * Only the key-frame wait ends; the counters and the cooldown stay.
     */
    fun reset() {
        awaitingKeyFrame = false
    }
}
