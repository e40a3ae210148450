package com.example.bluetoothtest

/**
 * Policy effect: each connection-priority request logs the interval range, latency and
 * supervision timeout it asks for.
 */
data object PriorityRequestSupervisionLog : DevicePolicyEffect {
    override fun describe(): String =
        "log the interval range, latency and supervision timeout of every connection-priority request"
}
