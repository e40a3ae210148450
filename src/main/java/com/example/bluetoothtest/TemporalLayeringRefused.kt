package com.example.bluetoothtest

/** Thrown when a requested temporal layering schedule is refused. */
class TemporalLayeringRefused(message: String) : IllegalStateException(message)
