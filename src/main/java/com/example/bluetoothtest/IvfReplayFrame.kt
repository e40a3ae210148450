/*
 * Holds one parsed IVF frame: its microsecond timestamp, raw payload and key-frame flag.
 */
package com.example.bluetoothtest

internal data class IvfReplayFrame(
    val presentationTimeUs: Long,
    val payload: ByteArray,
    val keyFrame: Boolean,
)
