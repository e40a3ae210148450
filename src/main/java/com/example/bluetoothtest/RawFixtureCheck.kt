package com.example.bluetoothtest

/** Outcome of checking a fixture file against the declared geometry. */
data class RawFixtureCheck(
    val ok: Boolean,
    val frames: Long,
    val reason: String
)
