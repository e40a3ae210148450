package com.example.bluetoothtest

/**
 * Holds a failure's reason, decline code and local flag; not a data class, so equality is by
 * identity.
 */
class BearerFailure(val reason: String, val decline: Int, val local: Boolean)
