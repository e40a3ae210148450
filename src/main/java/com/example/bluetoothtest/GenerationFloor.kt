/*
 * Declares reading a Long value and a raiseTo operation on it.
 */
package com.example.bluetoothtest

interface GenerationFloor {
    fun get(): Long
    fun raiseTo(value: Long)
}
