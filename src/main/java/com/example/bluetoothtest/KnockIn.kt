/*
 * An AttemptEvent holding a generation, ordinal, validity flag and optional gN bytes.
 */
package com.example.bluetoothtest

data class KnockIn(override val gen: Long, val ordinal: Int, val valid: Boolean, val gN: ByteArray?) : AttemptEvent
