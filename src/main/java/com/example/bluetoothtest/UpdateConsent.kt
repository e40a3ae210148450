package com.example.bluetoothtest

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's consent to the online update check: the check stays off until they agree, either in
 * the one-time question or by turning its switch on.
 */
object UpdateConsent {
    /** Records the answer to the one-time question; the switch follows it. */
    fun set(context: Context, prefs: SharedPreferences, yes: Boolean) {
        prefs.edit().putBoolean(UpdateSettings.PREF_CHECK_FOR_UPDATES, yes).apply()
        markAsked(prefs)
    }

    /** A switch turned in settings is an answer too, so the question is not asked afterwards. */
    fun onSwitchChanged(context: Context, prefs: SharedPreferences) {
        markAsked(prefs)
    }

    /**
     * Turns a stored "on" off when nobody agreed to it or this build is not offered the online
     * check. True when a stored choice changed, so the caller reloads them.
     */
    fun reconcile(context: Context, prefs: SharedPreferences): Boolean {
        if (!prefs.getBoolean(UpdateSettings.PREF_CHECK_FOR_UPDATES, false)) return false
        val asked = UpdateCheckStore(PrefsUpdateStore(prefs)).load().askedAtMs != 0L
        val offered = InstalledBuild.read(context)?.let { UpdateRuntime.onlineCheckOffered(it) } == true
        if (asked && offered) return false
        prefs.edit().putBoolean(UpdateSettings.PREF_CHECK_FOR_UPDATES, false).apply()
        return true
    }

    private fun markAsked(prefs: SharedPreferences) {
        val store = UpdateCheckStore(PrefsUpdateStore(prefs))
        val state = store.load()
        if (state.askedAtMs == 0L) store.save(state.copy(askedAtMs = System.currentTimeMillis()))
    }
}
