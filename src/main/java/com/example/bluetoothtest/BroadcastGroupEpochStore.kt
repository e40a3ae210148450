/*
 * Hands out a persisted counter: the synchronized next() reads, increments and commits the value
 * before returning it.
 */
package com.example.bluetoothtest

import android.content.Context

internal object BroadcastGroupEpochStore {
    private const val PREFERENCES = "broadcast_group_security"
    private const val KEY_EPOCH = "next_epoch"

    @Synchronized
    fun next(context: Context): Long {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val previous = preferences.getLong(KEY_EPOCH, 0L)
        // The first value is 1, since an unset key reads as 0, and after Long.MAX_VALUE it wraps
        // back to 1.
        val next = if (previous == Long.MAX_VALUE) 1L else previous + 1L
        // A failed commit throws IllegalStateException instead of returning an unsaved value.
        check(preferences.edit().putLong(KEY_EPOCH, next).commit()) {
            "Could not persist the broadcast group epoch"
        }
        return next
    }
}
