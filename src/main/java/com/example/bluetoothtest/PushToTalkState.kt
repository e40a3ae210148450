/*
 * Tracks a push-to-talk button over a mute state: pressing unmutes, releasing mutes, and a
 * repeated press or release is rejected. Direct mute changes are refused while the button is held.
 */
package com.example.bluetoothtest

class PushToTalkState(startMuted: Boolean) {
    var held: Boolean = false
        private set

    var muted: Boolean = startMuted
        private set

    fun press(): PushToTalkResult {
        if (held) {
            return PushToTalkResult(accepted = false, mutedChange = null)
        }
        held = true
        return PushToTalkResult(accepted = true, mutedChange = change(false))
    }

    fun release(): PushToTalkResult {
        if (!held) {
            return PushToTalkResult(accepted = false, mutedChange = null)
        }
        held = false
        return PushToTalkResult(accepted = true, mutedChange = change(true))
    }

    fun setMuted(value: Boolean): Boolean? {
        if (held) {
            return null
        }
        return change(value)
    }

    /**
     * Returns null when the state already has this value, so callers can skip redundant mute
     * updates.
     */
    private fun change(value: Boolean): Boolean? {
        if (muted == value) {
            return null
        }
        muted = value
        return value
    }
}
