/*
 * An attempt effect that carries an integer reason code for declining.
 */
package com.example.bluetoothtest

internal data class SendDecline(val reason: Int) : AttemptEffect
