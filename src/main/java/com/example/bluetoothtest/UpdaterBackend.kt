package com.example.bluetoothtest

import android.app.Activity
import android.content.Context

/** Everything the app may ask of the updater. */
interface UpdaterBackend {
    /** Whether updates exist in this build at all. */
    val available: Boolean

    /** Show the one-time question.  Calls [onAnswered] with the
     *  user's choice once they answer. */
    fun askOnce(activity: Activity, onAnswered: (Boolean) -> Unit)

    /** Turns the background check on or off. */
    fun applyCheckSetting(context: Context, enabled: Boolean)

    /** Runs a check if one is due; calls [onDone] afterwards,
     *  possibly off the main thread. */
    fun maybeCheckNow(context: Context, onDone: () -> Unit)

    /** Opens the update screen; [nearbyRelease] is the release seen
     *  nearby, 0 for the online check. */
    fun open(activity: Activity, nearbyRelease: Int)
}
