/*
 * A wire decode failure tagged with a category, catchable as IllegalArgumentException.
 */
package com.example.bluetoothtest

internal class WifiWireException(val error: WifiWireError, message: String) :
    IllegalArgumentException(message)
