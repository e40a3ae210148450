package com.example.bluetoothtest

/**
 * Decides, from the stamp recorded at the previous start and the one observed now, whether a firmware
 * update or a restart happened.
 *
 * A changed fingerprint or security patch counts as an update. A restart is only counted when both the
 * previous and the current boot count are known and differ, because the count is not present on every
 * ROM. Without a previous stamp the current one is simply recorded.
 */
object PhoneUpdatePolicy {

    /** An update is reported for seven days after it was seen. */
    const val UPDATED_WINDOW_MS = 7L * 24 * 60 * 60 * 1000

    /** A restart is reported for two days after it was seen. */
    const val RESTART_WINDOW_MS = 2L * 24 * 60 * 60 * 1000

    fun next(previous: PhoneUpdateRecord, current: PhoneStamp, nowMs: Long): PhoneUpdateRecord {
        // On the first run only the stamp is stored and both timestamps keep their values, so
        // nothing is reported as an update or a restart.
        val before = previous.stamp ?: return previous.copy(stamp = current)
        val updated = before.fingerprint != current.fingerprint ||
            before.securityPatch != current.securityPatch
        // An unknown boot count on either side never counts as a restart: a previous count of 12
        // and a current null keep restartedAtMs as it was.
        val restarted = before.bootCount != null && current.bootCount != null &&
            before.bootCount != current.bootCount
        return PhoneUpdateRecord(
            stamp = current,
            updatedAtMs = if (updated) nowMs else previous.updatedAtMs,
            restartedAtMs = if (restarted) nowMs else previous.restartedAtMs,
        )
    }

    /** Inclusive at both ends of the window. */
    fun updatedRecently(record: PhoneUpdateRecord, nowMs: Long): Boolean =
        record.updatedAtMs > 0L && nowMs - record.updatedAtMs in 0..UPDATED_WINDOW_MS

    /**
     * Zero means never detected. A time earlier than the stored one gives a negative difference
     * outside the window, so it reports false.
     */
    fun restartedRecently(record: PhoneUpdateRecord, nowMs: Long): Boolean =
        record.restartedAtMs > 0L && nowMs - record.restartedAtMs in 0..RESTART_WINDOW_MS
}
