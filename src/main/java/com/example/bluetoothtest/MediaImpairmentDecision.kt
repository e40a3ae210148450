/*
 * Holds one impairment decision record, in which the media index, phase, phase index and planned
 * release time may be null.
 */
package com.example.bluetoothtest

data class MediaImpairmentDecision(
    val planIndex: Long,
    val mediaIndex: Long?,
    val phase: String?,
    val phaseIndex: Long?,
    val offeredNs: Long,
    val plannedReleaseNs: Long?,
    val jitterMs: Long,
    val decision: String
)
