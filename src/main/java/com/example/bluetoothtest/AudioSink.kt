/*
 * Holds an immutable value pairing an integer type and id with a name.
 */
package com.example.bluetoothtest

data class AudioSink(val type: Int, val name: String, val id: Int)
