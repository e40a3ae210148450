package com.example.bluetoothtest

/** Session terminated: the attempt is over. */
data class SessionTerminated(
    override val gen: Long,
) : AttemptEvent
