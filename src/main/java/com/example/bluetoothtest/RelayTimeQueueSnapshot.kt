package com.example.bluetoothtest

/**
 * Time→Queue snapshot for relay/link diagnostics: the governed `targetMs` alongside the legacy
 * budget, drain/offered rates, jitter, key-frame drain time and overload state.
 */
data class RelayTimeQueueSnapshot(
    val targetMs: Long,
    val legacyBudgetMs: Long,
    val drainKbps: Int,
    val offeredKbps: Int,
    val jitterMs: Long,
    val keyFrameDrainMs: Long,
    val overload: Boolean,
    val jitterSamples: Int,
)
