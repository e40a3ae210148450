package com.example.bluetoothtest

/**
 * An outgoing dial target: row key, optional target prefix and display name.
 */
data class OwnDial(
    /** The row key. */
    val advertKey: String,
    /** A prefix to reach the target by, if known. */
    val targetPrefix: String?,
    val name: String,
    val fixedPrefix: Boolean = false,
)
