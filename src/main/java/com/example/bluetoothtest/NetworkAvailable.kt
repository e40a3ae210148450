package com.example.bluetoothtest

/** A candidate network became available for the attempt. */
data class NetworkAvailable(override val gen: Long) : AttemptEvent
