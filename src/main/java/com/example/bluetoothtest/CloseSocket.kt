/*
 * Attempt effect carrying one socket ordinal; equality compares only that ordinal.
 */
package com.example.bluetoothtest

data class CloseSocket(val ordinal: Int) : AttemptEffect
