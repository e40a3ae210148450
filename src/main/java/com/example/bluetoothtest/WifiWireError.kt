/*
 * Categories of decode failure carried by WifiWireException.
 */
package com.example.bluetoothtest

internal enum class WifiWireError {
    LENGTH,
    MAGIC,
    KIND,
    BODY_LENGTH,
    FIELD,
    VERSION,
}
