/*
 * Exception whose message is the reason, also readable as the reason property.
 */
package com.example.bluetoothtest

class DecodeRefused(val reason: String) : Exception(reason)
