/*
 * Keeps the neutral Bluetooth name in step with the option across calls. Both public entry points
 * wrap the adapter in a Radio and pass a SharedPreferences file to synchronized internal versions.
 * The internal apply reads the adapter name and the stored original, pending and applied values,
 * asks NeutralBluetoothName for an Action, then writes the original, the requested name and the
 * flags, and returns an Outcome. A requested name stays in KEY_PENDING until the adapter reports
 * it. In-memory in-flight fields, shared by every call in the process, stop repeated writes.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log

/**
 * Owns the persisted neutral-name state and adapter writes. The requested name
 * is recorded as pending before the adapter is asked to change it.
 */
object NeutralBluetoothNameController {
    const val PREFS = "rotating_discovery_name"
    /**
     * Asking for the same name again within 5,000 ms of the last write counts as changed and is
     * not written again.
     */
    const val IN_FLIGHT_MS = 5_000L
    /**
     * Once three writes of one name go unconfirmed, later requests for it are skipped, so changed
     * stays false.
     */
    const val MAX_UNCONFIRMED_WRITES = 3

    private const val KEY_ORIGINAL = "originalName"
    private const val KEY_PENDING = "pendingName"
    private const val KEY_APPLIED = "applied"

    /**
     * These three fields live only in process memory and reset whenever no pending name remains.
     */
    private var inFlightName: String? = null
    private var inFlightSinceMs = 0L
    private var unconfirmedWrites = 0

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun savedOriginal(context: Context): String? = savedOriginal(prefs(context))
    internal fun savedOriginal(prefs: SharedPreferences): String? =
        NeutralBluetoothName.ownName(prefs.getString(KEY_ORIGINAL, null))

    /**
     * A null adapter, a null name or an exception while reading all give null, which both
     * decisions treat as nothing to do.
     */
    fun currentName(adapter: BluetoothAdapter?): String? =
        runCatching { adapter?.name }.getOrNull()

    class Outcome(
        val changed: Boolean,
        val restored: Boolean,
        val paused: Boolean = false,
        /** Enabling could not rename. */
        val refused: Boolean = false,
        /** A requested name is still pending. */
        val pending: Boolean = false,
        /** Log line for a state change, or null. */
        val logged: String? = null,
    )

    fun apply(
        context: Context,
        adapter: BluetoothAdapter?,
        optionOn: Boolean,
        everChosen: Boolean = true,
    ): Outcome {
        // Without an adapter, no preference is read or written.
        if (adapter == null) return Outcome(changed = false, restored = false)
        val result = apply(prefs(context), AdapterRadio(adapter), optionOn, everChosen, SystemClock.elapsedRealtime())
        result.logged?.let {
            Log.i("BluetoothVideo", if (BuildConfig.DEBUG) "BENCHMARK $it" else it)
        }
        return result
    }

    @Synchronized
    internal fun apply(
        prefs: SharedPreferences,
        radio: Radio,
        optionOn: Boolean,
        everChosen: Boolean,
        nowMs: Long,
    ): Outcome {
        val current = runCatching { radio.name() }.getOrNull()
        val savedBeforeAction = prefs.getString(KEY_ORIGINAL, null)
        var pending = prefs.getString(KEY_PENDING, null)
        // The adapter now shows the requested name, so the request is confirmed and its pending
        // entry goes.
        if (pending != null && current == pending) {
            prefs.edit().remove(KEY_PENDING).commit()
            pending = null
        }
        if (pending == null) forgetInFlight()
        val applied = prefs.getBoolean(KEY_APPLIED, false)
        val action =
            if (optionOn) {
                NeutralBluetoothName.onEnabled(current, savedBeforeAction, applied, pending)
            } else {
                NeutralBluetoothName.onDisabled(current, savedBeforeAction, pending)
            }
        // The original is written only when the action carries a real own name that differs from
        // the raw stored value.
        NeutralBluetoothName.ownName(action.saveOriginal)?.let {
            if (it != savedBeforeAction) prefs.edit().putString(KEY_ORIGINAL, it).commit()
        }

        var changed = false
        action.setName?.let { requested ->
            val sameInFlight = inFlightName == requested && nowMs - inFlightSinceMs < IN_FLIGHT_MS
            if (sameInFlight) {
                changed = true
            } else {
                // The retry count carries over only for the same name; a different name starts
                // again at zero.
                val repeats = if (inFlightName == requested) unconfirmedWrites else 0
                if (repeats < MAX_UNCONFIRMED_WRITES) {
                    // Persist the requested name before calling the adapter.
                    prefs.edit().putString(KEY_PENDING, requested).commit()
                    // A false return and an exception both count as not changed.
                    changed = runCatching { radio.setName(requested) }.getOrDefault(false)
                    if (changed) {
                        unconfirmedWrites = repeats + 1
                        inFlightName = requested
                        inFlightSinceMs = nowMs
                    } else {
                        // After a failed write, no pending or in-flight state is left, so the next
                        // call starts over.
                        prefs.edit().remove(KEY_PENDING).commit()
                        forgetInFlight()
                    }
                }
            }
        }
        if (action.clearSaved) prefs.edit().remove(KEY_ORIGINAL).commit()
        // Applied is set only once the adapter already shows "Phone" with no unconfirmed request.
        // That means the placeholder is confirmed, not just requested.
        if (optionOn && current == NeutralBluetoothName.NEUTRAL && pending == null) {
            prefs.edit().putBoolean(KEY_APPLIED, true).commit()
        }
        if (!optionOn || action.pause) prefs.edit().remove(KEY_APPLIED).commit()
        // Pausing ends this request: drop the pending rename.
        if (action.pause) {
            prefs.edit().remove(KEY_PENDING).commit()
            forgetInFlight()
        }
        // Restored means a write (or an in-flight one) while the option is off. Refused means the
        // option is on, a name was wanted, and nothing changed.
        val restored = !optionOn && changed
        val refused = optionOn && action.setName != null && !changed
        val pendingAfter = prefs.getString(KEY_PENDING, null) != null
        // Only renames, pauses and clearing with the option off produce a log line; calls that
        // leave everything alone return null.
        val logged =
            if (action.setName != null || action.pause || (!optionOn && action.clearSaved)) {
                "rotid_name: option=$optionOn" +
                    " | changed=$changed" +
                    " | pending=$pendingAfter" +
                    " | paused=${action.pause}" +
                    " | migrated=${restored && !everChosen}"
            } else {
                null
            }
        return Outcome(
            changed = changed,
            restored = restored,
            paused = action.pause,
            refused = refused,
            pending = pendingAfter,
            logged = logged,
        )
    }

    /** Persist typed text as the own name without touching the adapter. */
    fun saveOwnName(
        context: Context,
        name: String,
    ): Boolean = saveOwnName(prefs(context), name)

    internal fun saveOwnName(
        prefs: SharedPreferences,
        name: String,
    ): Boolean {
        // The name is trimmed; blank text or "Phone" is rejected with false.
        val own = NeutralBluetoothName.ownName(name.trim()) ?: return false
        return prefs.edit().putString(KEY_ORIGINAL, own).commit()
    }

    fun renameToOwnName(
        context: Context,
        adapter: BluetoothAdapter?,
        name: String,
    ): Boolean {
        if (adapter == null) return false
        return renameToOwnName(prefs(context), AdapterRadio(adapter), name)
    }

    /** Manual rename to an own name; clears all neutral-name state first. */
    @Synchronized
    internal fun renameToOwnName(
        prefs: SharedPreferences,
        radio: Radio,
        name: String,
    ): Boolean {
        val own = NeutralBluetoothName.ownName(name.trim()) ?: return false
        // All neutral-name state is dropped before writing, so a later apply with the option on
        // starts from this own name.
        prefs.edit().remove(KEY_PENDING).remove(KEY_ORIGINAL).remove(KEY_APPLIED).commit()
        forgetInFlight()
        return runCatching { radio.setName(own) }.getOrDefault(false)
    }

    private fun forgetInFlight() {
        inFlightName = null
        inFlightSinceMs = 0L
        unconfirmedWrites = 0
    }

    internal fun resetProcessForTest() {
        forgetInFlight()
    }

    /**
     * Lets the internal functions run against any name source instead of a BluetoothAdapter.
     */
    internal interface Radio {
        fun name(): String?

        fun setName(name: String): Boolean
    }

    private class AdapterRadio(private val adapter: BluetoothAdapter) : Radio {
        override fun name(): String? = currentName(adapter)

        /**
         * Not wrapped here; callers catch exceptions around setName.
         */
        override fun setName(name: String): Boolean = adapter.setName(name)
    }
}
