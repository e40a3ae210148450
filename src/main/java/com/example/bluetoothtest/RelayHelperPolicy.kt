package com.example.bluetoothtest

/**
 * Decides whether this device should act as an opt-in relay helper at all, and how its
 * scan should behave while it does.
 *
 * A pure object, so every decision can be exercised with plain inputs. The pause reasons
 * are checked in order: feature toggle, help toggle, rotating IDs without a compatible
 * leg, Classic-only transport, a blocking GATT family, Bluetooth readiness, the device's
 * own activity, call readiness, battery saver, the battery floor, thermal status, and
 * finally the SEEK pseudonym check. The first one that applies wins.
 */
object RelayHelperPolicy {

    fun plan(inputs: RelayHelperInputs): RelayHelperPlan {
        // The branches are tried top to bottom and only the first match is reported, so reordering
        // changes the reason shown: a device in battery saver that also has its own activity
        // reports OWN_ACTIVITY.
        val pause = when {
            // 1. The feature toggle is off.
            !inputs.featureOn -> HelperPause.FEATURE_OFF
            // 2. The user has not enabled helping.
            !inputs.helpOn -> HelperPause.HELP_OFF
            // 3. Rotating-ID gate: a rotating-ID helper relay is only permitted WITH a
            //    classic-compatible leg. Otherwise pause.
            inputs.rotatingIdsOn && !inputs.rotatingCompat -> HelperPause.ROTATING_IDS
            // 4. No LE leg: only Bluetooth Classic is available.
            !inputs.leTransport -> HelperPause.CLASSIC_TRANSPORT
            // 5. An active GATT family on this device blocks the helper relay.
            inputs.gattHelperBlocked -> HelperPause.GATT_FAMILY
            // 6. No Bluetooth readiness.
            !inputs.bluetoothReady -> HelperPause.BLUETOOTH
            // 7. The device's own rendezvous activity takes priority over helping, ahead
            //    of the call-readiness, battery and thermal checks.
            inputs.ownActivity -> HelperPause.OWN_ACTIVITY
            // 8. Not ready for calls.
            !inputs.callReady -> HelperPause.NOT_CALL_READY
            // 9. Battery saver stands the helping pipeline down entirely.
            inputs.batterySaver -> HelperPause.BATTERY_SAVER
            // 10. Battery below the auto-pause floor while not charging.
            relayAutoPaused(inputs.batteryPercent, inputs.charging, false) -> HelperPause.BATTERY
            // 11. A critical thermal status stops new helper work.
            inputs.thermalSevere -> HelperPause.THERMAL
            // 12. Without the SEEK count-scope session the helper cannot pseudonymize an
            //    observation before it beacons, so it holds off rather than forward.
            inputs.seekScopeBlocked -> HelperPause.PSEUDONYMS
            else -> HelperPause.NONE
        }

        // Balanced whenever the screen is on or the device is charging; low-power
        // scanning only when the screen is off and the device is unplugged.
        val scan =
            if (inputs.screenOn || inputs.charging) HelperScan.BALANCED else HelperScan.LOW_POWER
        // helping is derived from pause, so it is always the inverse of paused. The scan mode is
        // still computed and returned while paused.
        return RelayHelperPlan(pause, helping = pause == HelperPause.NONE, scan = scan)
    }

    /** True when a user-initiated rendezvous activity should yield the helper chip. */
    fun preempts(relaying: Boolean, ownActivityStarting: Boolean): Boolean =
        relaying && ownActivityStarting

    /** One-line status text for the given plan. */
    fun statusLine(plan: RelayHelperPlan, batteryPercent: Int): String = when (plan.pause) {
        HelperPause.NONE -> "Helping: on"
        // The percentage comes from the caller's argument, not from the plan, so pass the same
        // reading that went into plan.
        HelperPause.BATTERY -> "Helping: paused, battery $batteryPercent %"
        // Both toggle reasons read as "off" rather than paused; every other reason falls through
        // to its label.
        HelperPause.FEATURE_OFF, HelperPause.HELP_OFF -> "Helping: off"
        else -> "Helping: paused (${plan.pause.label})"
    }
}
