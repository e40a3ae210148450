/*
 * Bundles a sender queue size in bytes, a frame lag limit and a reason.
 */
package com.example.bluetoothtest

data class MemorySizing(val senderQueueBytes: Long, val maxLagFrames: Int, val reason: String)
