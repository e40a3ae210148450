/*
 * Groups one layer decision with queue age, link meter rates and stats.
 */
package com.example.bluetoothtest

data class RelayChildLayerReport(
    val decision: RelayChildLayerDecision,
    val queueAgeMs: Long,
    val rates: RelayChildLinkMeter.Rates,
    val stats: RelayChildLayerStats,
)
