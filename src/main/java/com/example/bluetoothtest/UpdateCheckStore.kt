package com.example.bluetoothtest

/** Loads and saves the [UpdateCheckState] in an [UpdateKeyValue]. */
class UpdateCheckStore(private val kv: UpdateKeyValue) {
    /** Missing keys read as 0 and null, a check that never ran. */
    fun load(): UpdateCheckState = UpdateCheckState(
        lastAttemptMs = kv.getLong(LAST_ATTEMPT, 0L),
        notBeforeMs = kv.getLong(NOT_BEFORE, 0L),
        lastReachedMs = kv.getLong(LAST_REACHED, 0L),
        latestTag = kv.getString(LATEST_TAG),
        askedAtMs = kv.getLong(ASKED_AT, 0L),
    )

    /** Every field in one write, so a reader never sees half a state. */
    fun save(state: UpdateCheckState) = kv.put(
        longs = mapOf(
            LAST_ATTEMPT to state.lastAttemptMs,
            NOT_BEFORE to state.notBeforeMs,
            LAST_REACHED to state.lastReachedMs,
            ASKED_AT to state.askedAtMs,
        ),
        strings = mapOf(LATEST_TAG to state.latestTag),
    )

    companion object {
        const val LAST_ATTEMPT = "update_check_last_attempt"
        const val NOT_BEFORE = "update_check_not_before"
        const val LAST_REACHED = "update_check_last_reached"
        const val LATEST_TAG = "update_check_latest_tag"
        const val ASKED_AT = "update_check_asked_at"
    }
}
