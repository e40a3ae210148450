/*
 * Plain value holder; as a data class, equality compares legacy, extendedSecondaryPhy and compared
 * together.
 */
package com.example.bluetoothtest

data class AdvertTwinForm(
    val legacy: Boolean,
    val extendedSecondaryPhy: Boolean,
    val compared: String,
)
