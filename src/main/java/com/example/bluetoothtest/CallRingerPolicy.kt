package com.example.bluetoothtest

/**
 * Pure policy for incoming-call ring/alert suppression — no Android dependencies.
 *
 * Precedence: interruption filter (DND) is absolute; then the ringer mode; in normal mode the
 * vibrate-when-ringing setting decides vibration. Priority-only DND rings a call only when the
 * priority call sender is "any caller".
 */
object CallRingerPolicy {
    // Mirrors of the NotificationManager.INTERRUPTION_FILTER_* / RINGER_MODE_* constants.
    const val FILTER_UNKNOWN = 0   // NotificationManager.INTERRUPTION_FILTER_UNKNOWN
    /**
     * decide() receives raw platform values, so these must keep the platform's numbers.
     */
    const val FILTER_ALL = 1       // INTERRUPTION_FILTER_ALL
    const val FILTER_PRIORITY = 2  // INTERRUPTION_FILTER_PRIORITY
    const val FILTER_NONE = 3      // INTERRUPTION_FILTER_NONE
    const val FILTER_ALARMS = 4    // INTERRUPTION_FILTER_ALARMS
    const val MODE_SILENT = 0      // AudioManager.RINGER_MODE_SILENT
    const val MODE_VIBRATE = 1     // RINGER_MODE_VIBRATE
    const val MODE_NORMAL = 2      // RINGER_MODE_NORMAL

    /**
     * @param ringerMode [MODE_SILENT] / [MODE_VIBRATE] / [MODE_NORMAL]
     * @param interruptionFilter [FILTER_ALL] / [FILTER_PRIORITY] / [FILTER_NONE] / [FILTER_ALARMS]
     * @param priorityAllowsAnyCaller DND is priority-only AND the priority policy allows any call
     * @param vibrateWhenRinging the vibrate-when-ringing setting, or null when unreadable
     * @param hasVibrator the device can vibrate
     */
    fun decide(
        ringerMode: Int,
        interruptionFilter: Int,
        priorityAllowsAnyCaller: Boolean,
        vibrateWhenRinging: Boolean?,
        hasVibrator: Boolean,
    ): RingDecision {
        // Any other filter (all, unknown) falls through to the ringer-mode check below.
        when (interruptionFilter) {
            // Priority DND that allows any caller falls through, so silent or vibrate ringer modes
            // still apply.
            FILTER_PRIORITY -> if (!priorityAllowsAnyCaller)
                return RingDecision(sound = false, vibrate = false, reason = "dnd_priority")
            FILTER_NONE -> return RingDecision(sound = false, vibrate = false, reason = "dnd_none")
            FILTER_ALARMS -> return RingDecision(sound = false, vibrate = false, reason = "dnd_alarms")
        }
        // Unrecognised ringer modes are treated as normal.
        return when (ringerMode) {
            MODE_SILENT -> RingDecision(sound = false, vibrate = false, reason = "ringer_silent")
            // Without a vibrator this is fully silent.
            MODE_VIBRATE -> RingDecision(sound = false, vibrate = hasVibrator, reason = "ringer_vibrate")
            else -> {
                // Normal mode vibrates unless vibrate-when-ringing is explicitly off.
                val vibrate = hasVibrator && vibrateWhenRinging != false
                RingDecision(sound = true, vibrate = vibrate, reason = "ringer_normal")
            }
        }
    }

    /**
     * Tries [sources] in order and returns the first whose factory yields a non-null asset, paired
     * with that source's name. Null when every source fails. A factory throwing a
     * RuntimeException moves on to the next source.
     */
    fun <T> firstAvailable(sources: List<Pair<String, () -> T?>>): Pair<String, T>? {
        for ((name, factory) in sources) {
            // Only RuntimeException is caught; other throwables reach the caller. A factory
            // returning null also moves on.
            val asset = try { factory() } catch (e: RuntimeException) { null }
            if (asset != null) return name to asset
        }
        // Also the result for an empty list.
        return null
    }

    /** The pre-policy behavior: always ring and vibrate. */
    val LEGACY = RingDecision(sound = true, vibrate = true, reason = "legacy")
}
