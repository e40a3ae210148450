/*
 * Carries a short rejection reason as both property and exception message.
 */
package com.example.bluetoothtest

class LabelRejected(val reason: String) : IllegalArgumentException(reason)
