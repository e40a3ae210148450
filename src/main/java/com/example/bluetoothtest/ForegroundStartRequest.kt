package com.example.bluetoothtest

/**
 * Foreground-service types to request, and the refusal reason, if any.
 */
data class ForegroundStartRequest(val requestedTypes: Int, val refused: String?)
