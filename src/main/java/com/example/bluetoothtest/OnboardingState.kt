package com.example.bluetoothtest

import android.content.Context
import android.content.SharedPreferences

/**
 * State for the first-run onboarding.
 *
 * The per-permission grant/deny answers are held in memory for the process
 * lifetime only. `onboarding_done_v1` is the only persisted fact.
 */
object OnboardingState {
    const val PREFERENCES = "bluetooth_video_ui"
    private const val PREF_ONBOARDING_DONE = "onboarding_done_v1"

    @Volatile
    private var refused: Set<String> = emptySet()

    /** True while onboarding is showing. */
    @Volatile
    var open = false

    fun recordAnswers(granted: Map<String, Boolean>) {
        // Replaces earlier answers rather than merging; only denied keys are kept.
        refused = granted.filterValues { wasGranted -> !wasGranted }.keys
    }

    /** Returns the refused keys and clears them. */
    fun takeRefused(): Set<String> = refused.also { refused = emptySet() }

    fun isDone(context: Context): Boolean = prefs(context).getBoolean(PREF_ONBOARDING_DONE, false)

    fun markDone(context: Context) {
        prefs(context).edit().putBoolean(PREF_ONBOARDING_DONE, true).apply()
    }

    fun reset(context: Context) {
        // Clears every key in this preferences file, not only the onboarding flag, and writes
        // synchronously, unlike markDone.
        prefs(context).edit().clear().commit()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }
}
