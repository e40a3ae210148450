/*
 * Tracks the highest newer release number reported by nearby builds, as an immutable
 * NearbyNoticeState. The observe function adds each BuildTag to the state, notice picks the
 * release to announce, dismiss silences it, and tidy clears outdated entries or lapsed dismissals.
 * Each function returns a new state or value; storing the state is left to the caller.
 */
package com.example.bluetoothtest

/** Remembers the newest plausible newer app version seen nearby. */
object NewerVersionNearby {
    /**
     * 14 days in milliseconds: 1,209,600,000.
     */
    const val STALE_MS = 14L * 24 * 60 * 60 * 1000
    const val DISMISS_MS = 7L * 24 * 60 * 60 * 1000
    const val MAX_PLAUSIBLE_JUMP = 20

    /**
     * Example: installed release 10 accepts tags 11 through 30. If the installed build has a
     * release key, the tag must also have one.
     */
    fun plausible(
        tag: BuildTag,
        installedRelease: Int,
        installedReleaseKey: Boolean,
    ): Boolean =
        installedRelease >= 1 &&
            tag.releaseNumber > installedRelease &&
            tag.releaseNumber <= installedRelease + MAX_PLAUSIBLE_JUMP &&
            (!installedReleaseKey || tag.releaseKey)

    fun observe(
        state: NearbyNoticeState,
        tag: BuildTag,
        installedRelease: Int,
        installedReleaseKey: Boolean,
        nowMs: Long,
    ): NearbyNoticeState {
        if (!plausible(tag, installedRelease, installedReleaseKey)) return state
        val expired = state.seenAtMs != 0L && nowMs - state.seenAtMs > STALE_MS
        // The best release is replaced when the tag is higher, the best has gone stale, or the
        // stored best is no longer above the installed release.
        if (tag.releaseNumber > state.bestRelease || expired || state.bestRelease <= installedRelease) {
            return state.copy(
                bestRelease = tag.releaseNumber,
                bestReleaseKey = tag.releaseKey,
                seenAtMs = nowMs,
            )
        }
        // Seeing the same release again refreshes its time; lower releases are ignored.
        return if (tag.releaseNumber == state.bestRelease) state.copy(seenAtMs = nowMs) else state
    }

    fun notice(
        state: NearbyNoticeState,
        installedRelease: Int,
        installedReleaseKey: Boolean,
        nowMs: Long,
    ): Int? {
        val best = state.bestRelease
        if (best <= installedRelease || state.seenAtMs == 0L) return null
        if (best > installedRelease + MAX_PLAUSIBLE_JUMP) return null
        if (installedReleaseKey && !state.bestReleaseKey) return null
        if (nowMs - state.seenAtMs > STALE_MS) return null
        // A dismissal holds only if it covers this release and lies within 7 days. A negative time
        // difference ends it.
        val dismissed = state.dismissedRelease >= best &&
            nowMs - state.dismissedAtMs in 0..DISMISS_MS
        return best.takeUnless { dismissed }
    }

    fun dismiss(
        state: NearbyNoticeState,
        nowMs: Long,
    ): NearbyNoticeState =
        state.copy(
            dismissedRelease = state.bestRelease,
            dismissedAtMs = nowMs,
        )

    fun tidy(
        state: NearbyNoticeState,
        installedRelease: Int,
        nowMs: Long,
    ): NearbyNoticeState {
        var next = state
        // Once the installed release reaches the stored best, the stored best is cleared.
        if (next.bestRelease in 1..installedRelease) {
            next =
                next.copy(
                    bestRelease = 0,
                    bestReleaseKey = false,
                    seenAtMs = 0L,
                )
        }
        if (next.dismissedRelease != 0 && nowMs - next.dismissedAtMs !in 0..DISMISS_MS) {
            next =
                next.copy(
                    dismissedRelease = 0,
                    dismissedAtMs = 0L,
                )
        }
        return next
    }
}
