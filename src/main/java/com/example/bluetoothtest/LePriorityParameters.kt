package com.example.bluetoothtest

import java.util.Locale

/**
 * The LE connection parameters behind a [BleConnectionPriority] request, in the units the
 * Bluetooth specification defines them.
 */
data class LePriorityParameters(
    val minIntervalUnits: Int,
    val maxIntervalUnits: Int,
    val latency: Int,
    val supervisionTimeoutMs: Int,
) {
    /** One connection-interval unit is 1.25 ms. */
    val minIntervalMs: Double get() = minIntervalUnits * 1.25
    /**
     * Both intervals use the 1.25 ms unit, so 6 to 12 units log as 7.50-15.00; Locale.ROOT keeps
     * the decimal point a dot on every device locale.
     */
    val maxIntervalMs: Double get() = maxIntervalUnits * 1.25

    /** The benchmark log line for one applied priority request. */
    fun line(link: String, priority: BleConnectionPriority, sdkInt: Int): String = String.format(
        Locale.ROOT,
        "BENCHMARK le_priority_request: link=%s | priority=%s | requestedIntervalMs=%.2f-%.2f | " +
            "latency=%d | supervisionMs=%d | sdk=%d",
        link, priority.label, minIntervalMs, maxIntervalMs, latency, supervisionTimeoutMs, sdkInt,
    )
}
