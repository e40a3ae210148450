package com.example.bluetoothtest

/**
 * Two independent inhibitors that together gate the operator's mic during a cellular call:
 *  - [held]      — the HOLD forced by a focus action.
 *  - [userMuted] — the operator 📞 toggle.
 * [effectiveMuted] is true whenever either is set. Keeping them as separate flags means a
 * resume never clears a user mute.
 */
class CallFocusHold {
    var held = false
        private set
    var userMuted = false
        private set

    val effectiveMuted: Boolean
        get() = held || userMuted

    /**
     * Apply a MICROPHONE focus action. Returns the new effective-mute when it changed, or null if it
     * did not (no-op) or the action is NONE.
     */
    fun onAction(action: FocusAction): Boolean? {
        val before = effectiveMuted
        when (action) {
            FocusAction.HOLD -> held = true
            FocusAction.RESUME -> held = false
            FocusAction.NONE -> return null
        }
        // Null when the effective mute did not move, e.g. HOLD while the user mute is already on.
        return effectiveMuted.takeIf { it != before }
    }

    /** Set the operator toggle; returns the new effective-mute. */
    fun onUserMuted(muted: Boolean): Boolean {
        // Returned even when unchanged. Clearing the user mute leaves the mic muted while held is
        // set.
        userMuted = muted
        return effectiveMuted
    }
}
