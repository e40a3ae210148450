package com.example.bluetoothtest

/** A challenge received during an attempt. */
data class ChallengeIn(
    override val gen: Long, val ordinal: Int, val verified: Boolean,
    val c: ByteArray?,
) : AttemptEvent
