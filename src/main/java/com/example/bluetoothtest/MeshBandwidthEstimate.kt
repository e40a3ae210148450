/*
 * Holds a video bitrate, header and per-link rates, child counts, and a planned load checked
 * against budget.
 */
package com.example.bluetoothtest

data class MeshBandwidthEstimate(
    val videoKbps: Int,
    val appHeaderKbps: Double,
    val perLinkKbps: Double,
    val sourceChildren: Int,
    val relayChildren: Int,
    val plannedLoadKbps: Double,
    val plannedUtilizationPercent: Double,
    val plannedWithinBudget: Boolean,
    val safeAggregateKbps: Double,
)
