package com.example.bluetoothtest

/** The dial failed with [reason]; [refusedOnly] marks a refusal-only failure. */
data class ConnectFailed(override val gen: Long, val reason: String, val refusedOnly: Boolean) : AttemptEvent
