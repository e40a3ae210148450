package com.example.bluetoothtest

/** The attempt-bound network was lost. */
data class NetworkLost(override val gen: Long) : AttemptEvent
