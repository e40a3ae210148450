/*
 * An attempt effect that carries an ordinal and the gN and c byte arrays.
 */
package com.example.bluetoothtest

internal data class SendChallenge(
    val ordinal: Int,
    val gN: ByteArray,
    val c: ByteArray,
) : AttemptEffect
