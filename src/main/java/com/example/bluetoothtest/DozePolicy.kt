package com.example.bluetoothtest

/**
 * Pure policy for interpreting raw Doze / power-save signals.
 *
 * Deep idle takes precedence over low power standby, which takes precedence
 * over light idle.
 */
object DozePolicy {
    fun state(snapshot: DozeSnapshot): DeviceSleepState =
        when {
            // Order decides overlaps. deviceIdle wins even when the other flags are true, and a
            // null flag counts as not set.
            snapshot.deviceIdle -> DeviceSleepState.DEEP_IDLE
            snapshot.lowPowerStandby == true -> DeviceSleepState.LOW_POWER_STANDBY
            snapshot.lightIdle == true -> DeviceSleepState.LIGHT_IDLE
            else -> DeviceSleepState.AWAKE
        }

    /**
     * User-friendly line for the state, or `null` when awake.
     */
    fun message(state: DeviceSleepState): String? =
        when (state) {
            DeviceSleepState.LIGHT_IDLE -> "Phone is dozing; calls may be delayed."
            DeviceSleepState.DEEP_IDLE -> "Phone is in deep sleep; calls may be delayed."
            DeviceSleepState.LOW_POWER_STANDBY ->
                "Low power standby is on; calls may be delayed while the phone is idle."
            DeviceSleepState.AWAKE -> null
        }

    fun message(snapshot: DozeSnapshot): String? {
        val state = state(snapshot)
        // The exemption only matters when the state is LOW_POWER_STANDBY. Under deep idle it is
        // ignored.
        if (state == DeviceSleepState.LOW_POWER_STANDBY &&
            snapshot.lowPowerStandbyExempt == true
        ) {
            return "Low power standby is on, but this app is allowed to keep working."
        }
        return message(state)
    }

    /**
     * Data-class equality, so a change in any field counts, including powerSave or the exemption,
     * even when the state stays the same. A null previous always counts as changed.
     */
    fun changed(
        previous: DozeSnapshot?,
        next: DozeSnapshot,
    ): Boolean = previous != next

    /**
     * Stable `key=value` line for diagnostics.
     *
     * `lightIdle` and `lowPowerStandby` are `"unavailable"` when the platform does
     * not expose them, rather than omitted, so the line always has the same shape.
     */
    fun line(
        snapshot: DozeSnapshot,
        trigger: String,
    ): String {
        val state = state(snapshot).label
        // Boolean? ?: String prints true, false or unavailable.
        val lightIdle = snapshot.lightIdle ?: "unavailable"
        val lowPowerStandby = snapshot.lowPowerStandby ?: "unavailable"
        return buildString {
            append("doze_state: ")
            append("state=$state | ")
            append("deviceIdle=${snapshot.deviceIdle} | ")
            append("lightIdle=$lightIdle | ")
            append("lowPowerStandby=$lowPowerStandby | ")
            append("powerSave=${snapshot.powerSave} | ")
            // The exemption is only included when it is known.
            snapshot.lowPowerStandbyExempt?.let { append("lowPowerStandbyExempt=$it | ") }
            // The trigger comes last, with no trailing separator.
            append("trigger=$trigger")
        }
    }
}
