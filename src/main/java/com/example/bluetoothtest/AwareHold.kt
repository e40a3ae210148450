package com.example.bluetoothtest

/**
 * An opaque claim on the shared Aware link, identified by [id] and tagged with
 * its [owner].
 */
class AwareHold internal constructor(
    val id: Long,
    val owner: String,
)
