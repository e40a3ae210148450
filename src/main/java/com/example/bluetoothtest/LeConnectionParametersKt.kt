/*
 * Builds one benchmark log line from LE connection parameters, and maps a requested connection
 * priority to expected parameters.
 */
@file:JvmName("LeConnectionParametersKt")

package com.example.bluetoothtest

import java.util.Locale

/**
 * The peer field keeps the address's last five characters, or unknown when null; a 30-unit
 * interval (37.5 ms) gives bounds of 52 and 105 kbps.
 */
internal fun leConnectionParametersLine(
    link: String,
    role: LeLinkRole,
    address: String?,
    parameters: LeConnectionParameters,
) = String.format(
    Locale.ROOT,
    "BENCHMARK le_conn_params: link=%s | role=%s | peer=...%s | " +
        "intervalMs=%.2f | latency=%d | supervisionMs=%d | status=%d | " +
        "bound1PduKbps=%d | bound2PduKbps=%d",
    link,
    role.label,
    address?.takeLast(5) ?: "unknown",
    parameters.intervalMs,
    parameters.peripheralLatency,
    parameters.supervisionTimeoutMs,
    parameters.status,
    parameters.payloadKbpsAt(1),
    parameters.payloadKbpsAt(2),
)

/** Expected LE parameters for a requested connection priority; the supervision value depends on the SDK level. */
internal fun lePriorityParameters(
    priority: BleConnectionPriority,
    sdkInt: Int,
): LePriorityParameters {
    val supervision = if (sdkInt >= 29) 5000 else 20000
    return when {
        priority == BleConnectionPriority.HIGH -> LePriorityParameters(9, 12, 0, supervision)
        priority == BleConnectionPriority.BALANCED -> LePriorityParameters(24, 40, 0, supervision)
        priority == BleConnectionPriority.LOW -> LePriorityParameters(80, 100, 2, supervision)
        // A priority other than HIGH, BALANCED or LOW gives (24, 24, 0) from SDK 34 upward, and
        // the HIGH values below it.
        sdkInt >= 34 -> LePriorityParameters(24, 24, 0, supervision)
        else -> LePriorityParameters(9, 12, 0, supervision)
    }
}
