package com.example.bluetoothtest

import android.content.Context
import android.content.SharedPreferences

/**
 * Pure decisions behind the first-start choice of the neutral Bluetooth name.
 * Benchmark launches never ask.
 */
object NeutralNameChoice {
    /** The app's settings file that stores the choice. */
    fun settings(context: Context) =
        context.getSharedPreferences("bluetooth_video_settings", Context.MODE_PRIVATE)

    /**
     * Ask only when no choice was ever stored; benchmark launches never ask.
     */
    fun needsAsking(
        stored: Boolean?,
        benchmarkLaunch: Boolean,
    ): Boolean = !benchmarkLaunch && stored == null

    fun needsAsking(
        settings: SharedPreferences,
        benchmarkLaunch: Boolean,
    ): Boolean = needsAsking(storedChoice(settings), benchmarkLaunch)

    /**
     * The contains check tells "never chosen" (null) apart from a stored false. The getBoolean
     * default is never used.
     */
    fun storedChoice(settings: SharedPreferences): Boolean? =
        settings.takeIf { it.contains(NeutralNameOption.PREF) }?.getBoolean(NeutralNameOption.PREF, false)

    fun record(
        settings: SharedPreferences,
        hide: Boolean,
    ) {
        // apply() writes asynchronously, but this SharedPreferences instance returns the new value
        // at once.
        settings.edit().putBoolean(NeutralNameOption.PREF, hide).apply()
    }

    /** Renaming is on only for a resolved choice that no longer needs asking. */
    fun renameOn(
        resolved: Boolean,
        stored: Boolean?,
        benchmarkLaunch: Boolean,
    ): Boolean = resolved && !needsAsking(stored, benchmarkLaunch)

    /**
     * Only ON is checked; the OFF variants record why the box is unchecked.
     */
    enum class Shown(
        val checked: Boolean,
    ) {
        ON(true),
        OFF(false),
        OFF_NO_PERMISSION(false),
        OFF_REFUSED(false),
    }

    /**
     * What the checkbox shows: checked only while the option is on, renaming
     * is permitted and the rename was not refused.
     */
    fun shown(
        optionOn: Boolean,
        canRename: Boolean,
        refused: Boolean,
    ): Shown =
        when {
            // The order decides the reason shown: off beats missing permission, and missing
            // permission beats refused.
            !optionOn -> Shown.OFF
            !canRename -> Shown.OFF_NO_PERMISSION
            refused -> Shown.OFF_REFUSED
            else -> Shown.ON
        }
}
