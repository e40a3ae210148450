package com.example.bluetoothtest

/** The server failed for attempt [gen]; [reason] says why. */
internal data class ServerFailed(override val gen: Long, val reason: String) : AttemptEvent
