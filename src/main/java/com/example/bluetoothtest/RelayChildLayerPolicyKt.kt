/*
 * Builds a pipe-separated benchmark log line from a relay child layer report; JvmName fixes the
 * Java class name for these top-level members.
 */
@file:JvmName("RelayChildLayerPolicyKt")

package com.example.bluetoothtest

/**
 * A missing busy capacity prints as -1, so readers of the line must treat capacityKbps=-1 as no
 * measurement.
 */
fun relayChildLayerLine(child: String, event: String, report: RelayChildLayerReport): String =
    "BENCHMARK relay_child_layer: child=" + child +
        " | level=" + report.decision.level.label +
        " | reason=" + report.decision.reason +
        " | queueAgeMs=" + report.queueAgeMs +
        " | deliveredKbps=" + report.rates.deliveredKbps +
        " | event=" + event +
        " | offeredFullKbps=" + report.rates.offeredFullKbps +
        " | offeredBaseKbps=" + report.rates.offeredBaseKbps +
        " | capacityKbps=" + (report.rates.busyCapacityKbps ?: -1) +
        " | baseLayer=" + report.stats.hasBaseLayer +
        " | thinned=" + report.stats.thinnedFrames +
        " | paused=" + report.stats.pausedFrames +
        " | keyFrameRequests=" + report.stats.keyFrameRequests

/**
 * Compile-time constant, inlined at each use.
 */
const val WEAK_LINK_PAUSE_TEXT = "Video paused: weak link"
