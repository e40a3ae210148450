package com.example.bluetoothtest

// Thrown without suppression or a stack trace.
class RuleViolation(
    val rule: Int,
    message: String,
    val nalType: Int = -1,
) : RuntimeException(message, null, false, false)
