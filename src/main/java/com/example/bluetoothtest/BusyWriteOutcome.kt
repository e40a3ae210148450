package com.example.bluetoothtest

/**
 * Result of a write with BUSY retries - [retries] BUSY waits spent, and whether
 * a wedge was detected.
 */
data class BusyWriteOutcome(val result: Int, val retries: Int, val wedged: Boolean = false)
