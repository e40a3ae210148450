package com.example.bluetoothtest

/**
 * Pure decision logic for the neutral Bluetooth name option. Platform wrappers
 * handle BluetoothAdapter / SharedPreferences; this object is JVM-testable.
 *
 * With the option on, the own name is hidden behind "Phone" and saved so it
 * can be restored when the option is turned off again.
 *
 * @see NeutralBluetoothNameController
 */
object NeutralBluetoothName {
    /** The placeholder we advertise instead of the own name. */
    const val NEUTRAL = "Phone"

    /** Only a real own name: missing, blank, or already the placeholder counts as none. */
    fun ownName(name: String?): String? =
        name?.takeIf { it.isNotBlank() && it != NEUTRAL }

    /** Best name to suggest for a rename: the device name, else the model. */
    fun suggestedOwnName(deviceName: String?, model: String?): String? =
        ownName(deviceName?.trim()) ?: ownName(model?.trim())

    /** The current name is the placeholder and no own name was ever saved. */
    fun needsOwnName(currentName: String?, savedOriginal: String?): Boolean =
        currentName == NEUTRAL && ownName(savedOriginal) == null

    data class Action(
        /** New name to set on the adapter, or null to leave it alone. */
        val setName: String?,
        /** Own name to remember for later restoration, or null to keep the saved one. */
        val saveOriginal: String?,
        /** Drop the saved own name. */
        val clearSaved: Boolean,
        /** Stop renaming: forget the applied and pending state. */
        val pause: Boolean = false,
    )

    /**
     * Decide the rename action for option ON.
     *
     * - A restore to the own name is still pending: hide again, keeping that name.
     * - Already hidden behind "Phone": nothing to do.
     * - The placeholder was applied before but the name changed since: forget
     *   the saved name and pause.
     * - Otherwise: save the current own name and hide it.
     */
    fun onEnabled(
        currentName: String?,
        savedOriginal: String?,
        applied: Boolean = false,
        pending: String? = null,
    ): Action {
        /**
         * Only a real own name counts as saved; a blank or placeholder value in storage is treated
         * as none.
         */
        val saved = ownName(savedOriginal)
        return when {
            // No readable name: nothing can be done; record nothing.
            currentName == null -> Action(null, null, clearSaved = false)
            // A restore to the own name was requested but not yet confirmed. Hide again, and if
            // nothing usable is saved, remember the pending name so it can be restored later.
            pending != null && pending != NEUTRAL ->
                Action(NEUTRAL, saveOriginal = saved ?: ownName(pending), clearSaved = false)
            currentName == NEUTRAL -> Action(null, null, clearSaved = false)
            // The placeholder was applied before and the name is now something else, so another
            // party renamed the device. Honour that rather than hiding it again.
            applied -> Action(null, null, clearSaved = true, pause = true)
            else -> Action(NEUTRAL, saveOriginal = ownName(currentName) ?: saved, clearSaved = false)
        }
    }

    /**
     * Decide the rename action for option OFF.
     * Restores the saved own name while the placeholder is set (or a hide is
     * still pending on the restored name); after a foreign change the saved
     * name is dropped.
     */
    fun onDisabled(currentName: String?, savedOriginal: String?, pending: String? = null): Action {
        val saved = ownName(savedOriginal)
        return when {
            // Nothing to restore. Clear only when storage holds an unusable value, such as a blank
            // or "Phone", so an empty store is not written.
            saved == null -> Action(setName = null, saveOriginal = null, clearSaved = savedOriginal != null)
            // The name cannot be read, so keep the saved name for a later attempt.
            currentName == null -> Action(null, null, clearSaved = false)
            // Also restore when a hide was requested but the adapter still shows the own name.
            // Setting it again replaces that pending hide.
            currentName == NEUTRAL || (pending == NEUTRAL && currentName == saved) ->
                Action(setName = saved, saveOriginal = null, clearSaved = false)
            // Foreign change: honour it, forget what we were holding.
            else -> Action(null, null, clearSaved = true)
        }
    }
}
