/*
 * Maps a NearbyNoticeState to five long-valued entries in a NoticeKeyValue store and back, so that
 * save followed by load returns the same field values.
 */
package com.example.bluetoothtest

class NewerVersionNearbyStore(private val store: NoticeKeyValue) {
    /**
     * A key that was never written reads as 0, so a fresh store gives zero releases and times, and
     * a false bestReleaseKey.
     */
    fun load(): NearbyNoticeState = NearbyNoticeState(
        bestRelease = store.getLong(BEST, 0L).toInt(),
        bestReleaseKey = store.getLong(BEST_KEY, 0L) != 0L,
        seenAtMs = store.getLong(SEEN, 0L),
        dismissedRelease = store.getLong(DISMISSED, 0L).toInt(),
        dismissedAtMs = store.getLong(DISMISSED_AT, 0L)
    )

    /**
     * All five keys go in one putLongs call, and the boolean is stored as 1 or 0.
     */
    fun save(state: NearbyNoticeState) = store.putLongs(
        mapOf(
            BEST to state.bestRelease.toLong(),
            BEST_KEY to if (state.bestReleaseKey) 1L else 0L,
            SEEN to state.seenAtMs,
            DISMISSED to state.dismissedRelease.toLong(),
            DISMISSED_AT to state.dismissedAtMs
        )
    )

    companion object {
        const val BEST = "nearby_update_best"
        const val BEST_KEY = "nearby_update_best_key"
        const val SEEN = "nearby_update_seen_at"
        const val DISMISSED = "nearby_update_dismissed"
        const val DISMISSED_AT = "nearby_update_dismissed_at"
    }
}
