/*
 * Single shared no-argument function whose every call returns null.
 */
package com.example.bluetoothtest

internal object MainActivityIdleOwnDial : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
