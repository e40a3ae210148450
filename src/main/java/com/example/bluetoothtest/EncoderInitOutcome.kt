package com.example.bluetoothtest

/** Success: the attempt that worked plus every attempt record. */
class EncoderInitOutcome(
    val effective: EncoderInitAttempt,
    val records: List<EncoderInitRecord>,
    val totalMs: Long,
)
