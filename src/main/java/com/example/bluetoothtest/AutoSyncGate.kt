/*
 * Holds the conditions that can block an automatic sync and reports which one does.
 */
package com.example.bluetoothtest

data class AutoSyncGate(
    val onCallScreen: Boolean,
    val endpointIdle: Boolean,
    val callActive: Boolean,
    val liveMedia: Boolean,
    val exchangeRunning: Boolean,
    val userSelectionPending: Boolean,
    val thermalBlocked: Boolean
) {
    /**
     * Order decides the answer: with callActive and thermalBlocked both set it returns "call";
     * null means nothing blocks.
     */
    fun blockedBy(): String? = when {
        callActive -> "call"
        liveMedia -> "media"
        exchangeRunning -> "exchange_running"
        userSelectionPending -> "user_selection"
        !onCallScreen -> "screen"
        !endpointIdle -> "endpoint_busy"
        thermalBlocked -> "thermal"
        else -> null
    }
}
