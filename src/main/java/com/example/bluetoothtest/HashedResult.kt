/*
 * Holds HashedCopy's digest string and the number of bytes it copied.
 */
package com.example.bluetoothtest

data class HashedResult(val sha256: String, val bytes: Long)
