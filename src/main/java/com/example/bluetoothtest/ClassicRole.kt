/*
 * Lists the purposes an RFCOMM socket can serve, each with a display label and a
 * historicallySecure flag.
 */
package com.example.bluetoothtest

/** Purpose of a Bluetooth Classic RFCOMM socket. */
enum class ClassicRole(
    val label: String,
    val historicallySecure: Boolean,
) {
    STREAM_SENDER("stream", historicallySecure = false),
    STREAM_RECEIVER("stream-receiver", historicallySecure = false),
    STREAM_FORWARDER("forwarder", historicallySecure = false),
    /**
     * This role and the two below set historicallySecure to true; the three above set it false.
     */
    PRIVATE_CALL("call", historicallySecure = true),
    CALL_RELAY("call-relay", historicallySecure = true),
    STREAM_RELAY("relay", historicallySecure = true),
}
