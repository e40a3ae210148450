package com.example.bluetoothtest

import android.content.Context

/**
 * Persistent memory behind [CallEncoderFit]: each key is valued with the wall-clock time of its
 * most recent overload, and [CallEncoderFit.MEMORY_MS] decides when a remembered overload is
 * forgotten.
 */
internal class CallEncoderFitPreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isOverloaded(key: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        val recordedAt = prefs.getLong(key, -1L)
        // -1 marks a key that has never been recorded.
        if (recordedAt < 0L) return false
        val age = nowMs - recordedAt
        // A negative age, from a clock set back, counts as not overloaded, while an age of exactly
        // MEMORY_MS still counts.
        return age in 0..CallEncoderFit.MEMORY_MS
    }

    fun recordOverload(key: String, nowMs: Long = System.currentTimeMillis()) {
        // Each record overwrites the previous time, so the window runs from the latest overload.
        prefs.edit().putLong(key, nowMs).apply()
    }

    private companion object {
        const val PREFS = "call_encoder_fit"
    }
}
