/*
 * Turns the current screen and device state into a ReachabilityPlan: an advertising role, three
 * flags and a reason string. plan() branches on the screen; the home and opted-in live-browsing
 * screens go through idleEndpoint, while the call, live and watch screens return fixed or
 * transport-based plans. wifiNativeReady computes one input the caller places in
 * ReachabilityInputs before calling plan().
 */
package com.example.bluetoothtest

/**
 * How this endpoint is reachable for calls, per screen. Pure policy —
 * the caller applies the plan.
 */
internal object CallReachability {
    /** Battery percentage at or below which the battery counts as low. */
    internal const val LOW_BATTERY_PERCENT = 20

    /**
     * True only when every condition holds; awareEligible is evaluated last, so && runs it only
     * when all the other checks pass.
     */
    fun wifiNativeReady(
        widerReach: Boolean,
        bluetoothReady: Boolean,
        permissionsGranted: Boolean,
        adapterOff: Boolean,
        awareEligible: () -> Boolean,
        nativeHopsPossible: Boolean
    ): Boolean =
        widerReach && !bluetoothReady && permissionsGranted && adapterOff &&
            nativeHopsPossible && awareEligible()

    fun plan(inputs: ReachabilityInputs): ReachabilityPlan {
        // The suffix is added only to the call browser and idle endpoint reasons; low battery plus
        // saver is checked first, so it wins over either one alone.
        val battery = when {
            inputs.batteryLow && inputs.batterySaver -> " (low battery + saver: calls stay on, relay helping pauses)"
            inputs.batteryLow -> " (low battery: calls stay on, relay helping pauses)"
            inputs.batterySaver -> " (battery saver: calls stay on, relay helping pauses)"
            else -> ""
        }
        return when (inputs.screen) {
            // The call screen ignores every other input, including featureEnabled.
            ReachabilityScreen.CALL -> ReachabilityPlan(
                AdvertisingRole.IN_CALL,
                true,
                false,
                false,
                "in_call"
            )
            // Needs no feature flag or foreground service; the second and fourth flags need either
            // transport, and the third needs Bluetooth and the foreground.
            ReachabilityScreen.CALL_BROWSER -> ReachabilityPlan(
                AdvertisingRole.CALL_AVAILABLE,
                inputs.bluetoothReady || inputs.wifiNativeReady,
                inputs.bluetoothReady && inputs.foreground,
                inputs.bluetoothReady || inputs.wifiNativeReady,
                "call_screen$battery"
            )
            // Both screens set every flag false and differ only in role and reason.
            ReachabilityScreen.LIVE,
            ReachabilityScreen.WATCH ->
                // Role not ours: viewer roles stay clean, stream owns its own.
                if (inputs.screen == ReachabilityScreen.LIVE) {
                    ReachabilityPlan(
                        AdvertisingRole.LIVE_STREAM,
                        false,
                        false,
                        false,
                        "stream_owns_advertising"
                    )
                } else {
                    ReachabilityPlan(
                        AdvertisingRole.WATCHING,
                        false,
                        false,
                        false,
                        "viewer_owns_advertising"
                    )
                }
            // Without the opt-in, live browsing gets the same plan as WATCH.
            ReachabilityScreen.LIVE_BROWSING ->
                if (inputs.reachableWhileBrowsing) idleEndpoint(inputs, "live_browsing", battery)
                else watching()
            ReachabilityScreen.HOME ->
                idleEndpoint(inputs, "home", battery)
        }
    }

    private fun watching() = ReachabilityPlan(
        AdvertisingRole.WATCHING,
        false,
        false,
        false,
        "viewer_owns_advertising"
    )

    /**
     * Checks run in order and the first match wins. E.g. feature on, Bluetooth ready, in the
     * background with the service held gives CALL_AVAILABLE and reason "home_background_service"
     * plus any battery suffix.
     */
    private fun idleEndpoint(inputs: ReachabilityInputs, name: String, battery: String): ReachabilityPlan = when {
        !inputs.featureEnabled -> ReachabilityPlan(
            AdvertisingRole.NONE,
            false,
            false,
            false,
            "flag_off"
        )
        !inputs.bluetoothReady && !inputs.wifiNativeReady -> ReachabilityPlan(
            AdvertisingRole.NONE,
            false,
            false,
            false,
            "bluetooth_or_permissions"
        )
        // In the background the endpoint needs a held foreground service.
        !inputs.foreground && !inputs.foregroundServiceHeld -> ReachabilityPlan(
            AdvertisingRole.NONE,
            false,
            false,
            false,
            "background_without_foreground_service"
        )
        else -> ReachabilityPlan(
            AdvertisingRole.CALL_AVAILABLE,
            true,
            false,
            true,
            (if (inputs.foreground) name else "${name}_background_service") + battery
        )
    }
}
