/*
 * Bundles one offer's outcome: queued flag, shed items and two status flags.
 */
package com.example.bluetoothtest

class BoundedOffer<T>(
    val queued: Boolean,
    val shed: List<T>,
    val awaitKeyFrame: Boolean,
    val criticalOverflow: Boolean,
)
