package com.example.bluetoothtest

/** Outcome of a terminator run: how many ran, how many failed, and whether it timed out. */
data class TerminatorOutcome(val run: Int, val failures: Int, val timedOut: Boolean)
