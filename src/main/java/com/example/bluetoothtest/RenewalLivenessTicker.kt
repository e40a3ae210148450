/*
 * Remembers when an end verdict began and passes that time to RenewalLiveness.decide; the start
 * time is cleared whenever the verdict drops or renewal owns liveness, so the grace period
 * restarts.
 */
package com.example.bluetoothtest

class RenewalLivenessTicker {
    private var endSinceMs: Long? = null

    fun tick(verdictEnd: Boolean, linkDead: Boolean, renewalOwnsLiveness: Boolean, nowMs: Long): RenewalLiveness.Decision {
        val since = if (verdictEnd && !renewalOwnsLiveness) (endSinceMs ?: nowMs) else null
        endSinceMs = since
        return RenewalLiveness.decide(linkDead, renewalOwnsLiveness, endSinceMs, nowMs)
    }
}
