package com.example.bluetoothtest

import java.io.IOException

/** Thrown when connection establishment has used up its attempt budget. */
class EstablishmentBudgetExhausted(
    message: String?,
    val attempts: Int,
    val elapsedMs: Long,
    cause: Throwable?,
) : IOException(message, cause)
