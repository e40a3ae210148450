package com.example.bluetoothtest

/** The attempt-bound network attempt gave up; [timedOut] tells whether it ran out of time. */
data class NetworkUnavailable(
    override val gen: Long, val elapsedMs: Long, val timedOut: Boolean
) : AttemptEvent
