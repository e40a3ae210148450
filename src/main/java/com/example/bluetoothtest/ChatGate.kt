/*
 * Holds the flags that can block an automatic chat attempt and names the first one set.
 */
package com.example.bluetoothtest

/** The eligibility gates for an automatic chat attempt. */
data class ChatGate(
    val callActive: Boolean = false, val liveMedia: Boolean = false,
    val exchangeRunning: Boolean = false, val endpointBusy: Boolean = false,
    val thermalBlocked: Boolean = false,
) {
    /**
     * Gates are checked in written order, so callActive plus thermalBlocked yields "call"; null
     * means nothing blocks.
     */
    fun blockedBy(): String? = when {
        callActive -> "call"; liveMedia -> "media"; exchangeRunning -> "exchange_running"
        endpointBusy -> "endpoint_busy"; thermalBlocked -> "thermal"; else -> null
    }
}
