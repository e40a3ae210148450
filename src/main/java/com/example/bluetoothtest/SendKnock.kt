/*
 * An attempt effect that carries an ordinal and a gN byte array.
 */
package com.example.bluetoothtest

internal data class SendKnock(
    val ordinal: Int,
    val gN: ByteArray,
) : AttemptEffect
