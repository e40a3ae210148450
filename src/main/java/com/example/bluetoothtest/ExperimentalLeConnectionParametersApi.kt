package com.example.bluetoothtest

/**
 * Marks code that relies on the LE connection-parameter callback (onConnectionUpdated), which the
 * public SDK hides: it may be absent or change on some phones, so callers opt in explicitly.
 */
@RequiresOptIn(
    message = "Relies on the hidden LE connection-parameter callback",
    level = RequiresOptIn.Level.WARNING,
)
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
annotation class ExperimentalLeConnectionParametersApi
