package com.example.bluetoothtest

/** The chain ran out of alternatives; carries the full trail. */
class EncoderInitExhausted(
    message: String,
    cause: Throwable,
    val records: List<EncoderInitRecord>,
) : RuntimeException(message, cause)
