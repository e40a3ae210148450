package com.example.bluetoothtest

/** The attempt failed; [reason] says why. */
data class AttachFailed(override val gen: Long, val reason: AttachFailure) : AttemptEvent
