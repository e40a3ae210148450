/*
 * An attempt effect that carries a single challenge byte array.
 */
package com.example.bluetoothtest

internal data class SendPick(val challenge: ByteArray) : AttemptEffect
