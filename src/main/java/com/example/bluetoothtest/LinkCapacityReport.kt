package com.example.bluetoothtest

/**
 * One link-capacity report: [arrivalKbps] is the report's own arrival rate,
 * [addedDelayMs] the delay it accounts for, and [delivery] an optional
 * delivery observation.
 */
data class LinkCapacityReport(
    val arrivalKbps: Int,
    val linkLate: Boolean,
    val addedDelayMs: Int = 0,
    val delivery: LinkDelivery? = null,
    val deliveryOnly: Boolean = false
)
