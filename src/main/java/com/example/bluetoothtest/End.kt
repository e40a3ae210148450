/*
 * An attempt effect carrying a single Outcome value, compared by data-class equality.
 */
package com.example.bluetoothtest

data class End(val outcome: Outcome) : AttemptEffect
