package com.example.bluetoothtest

/** The server is listening for attempt [gen]. */
internal data class ServerListening(override val gen: Long) : AttemptEvent
