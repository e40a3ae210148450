/*
 * Declares a plain enum of three constants with no fields or behaviour.
 */
package com.example.bluetoothtest

enum class ProbeTarget { NONE, BLUETOOTH, CARRIER }
