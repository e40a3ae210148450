/*
 * Enumerates a single action, BLUETOOTH_SETTINGS, carrying no data.
 */
package com.example.bluetoothtest

internal enum class CallsUnavailableAction { BLUETOOTH_SETTINGS }
