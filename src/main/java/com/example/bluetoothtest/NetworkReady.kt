package com.example.bluetoothtest

/** The attempt-bound network is ready, with the facts of its path. */
data class NetworkReady(override val gen: Long, val path: PathFacts) : AttemptEvent
