@file:JvmName("CallReachabilityKt")

package com.example.bluetoothtest

/**
 * The screen the Live tab implies: browsing is reachable only when opted
 * in and no stream is joined or rejoining; otherwise the WATCH role.
 */
internal fun liveTabReachabilityScreen(
    reachableWhileBrowsing: Boolean,
    streamJoinedOrRejoining: Boolean
): ReachabilityScreen = if (reachableWhileBrowsing && !streamJoinedOrRejoining) {
    ReachabilityScreen.LIVE_BROWSING
} else {
    ReachabilityScreen.WATCH
}

/** Home-screen reachable card state — only REACHABLE may claim "reachable". */
internal fun homeReachability(
    plan: ReachabilityPlan,
    endpointAvailable: Boolean,
    endpointStarting: Boolean
): HomeReachability = when {
    // A plan that is not reachable wins over any endpoint state.
    !plan.reachable -> HomeReachability.NOT_REACHABLE
    // A running endpoint takes precedence over one still starting.
    endpointAvailable -> HomeReachability.REACHABLE
    endpointStarting -> HomeReachability.STARTING
    // Reachable per policy but the endpoint is neither up nor starting.
    else -> HomeReachability.NOT_REACHABLE
}
