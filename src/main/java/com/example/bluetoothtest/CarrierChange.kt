package com.example.bluetoothtest

/**
 * One delivered carrier change: what happened, on which carrier (by [carrierId] and
 * [kind]), why, and the state snapshot that goes with it.
 */
data class CarrierChange(
    val event: CarrierEvent,
    val carrierId: Int,
    val kind: CarrierKind?,
    val reason: String,
    val snapshot: CarrierSnapshot,
)
