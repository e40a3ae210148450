package com.example.bluetoothtest

/** One encoder creation attempt. */
data class EncoderInitRecord(
    val attempt: EncoderInitAttempt,
    val error: String?,
    val failure: EncoderInitFailure?,
    val ms: Long,
)
