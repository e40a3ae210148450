/*
 * Attempt effect carrying one ordinal; equality compares only that ordinal.
 */
package com.example.bluetoothtest

data class HandOff(val ordinal: Int) : AttemptEffect
