package com.example.bluetoothtest

/**
 * How many bytes one direction of a link received, and when the last of them
 * arrived. [clockMs] is milliseconds since the counting started.
 */
data class LinkDelivery(val receivedBytes: Long, val clockMs: Long)
