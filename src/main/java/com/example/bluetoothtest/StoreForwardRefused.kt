package com.example.bluetoothtest

/**
 * A bundle refused at its header, carrying the [reason] that the REPLY record reports.
 * It is an IllegalArgumentException, so callers that treat any bad header as INVALID still
 * catch it.
 */
class StoreForwardRefused(
    val reason: StoreForwardRefusal,
    message: String,
) : IllegalArgumentException(message)
