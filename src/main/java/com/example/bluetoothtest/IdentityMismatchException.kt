package com.example.bluetoothtest

/**
 * Thrown when an identity does not match the expected one.
 */
class IdentityMismatchException(message: String) : SecurityException(message)
