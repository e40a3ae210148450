/*
 * Stored offer count and the time, in milliseconds, of the last offer.
 */
package com.example.bluetoothtest

data class BatteryOfferRecord(
    val offers: Int,
    val lastOfferMs: Long,
)
