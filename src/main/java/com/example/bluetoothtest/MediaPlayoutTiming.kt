/*
 * Pairs a frame's scheduled render time in nanoseconds with its non-negative lateness in whole
 * milliseconds.
 */
package com.example.bluetoothtest

data class MediaPlayoutTiming(
    val targetTimeNs: Long,
    val latenessMs: Long,
)
