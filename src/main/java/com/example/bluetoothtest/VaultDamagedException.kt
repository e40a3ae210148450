/*
 * A separate IllegalStateException subtype, so callers can catch this condition apart from other
 * state errors.
 */
package com.example.bluetoothtest

class VaultDamagedException(message: String) : IllegalStateException(message)
