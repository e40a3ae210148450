/*
 * Builds the first BWU1 frame from a 16-byte challenge, which it copies when constructed and again
 * on every read.
 */
package com.example.bluetoothtest

/** BWU1 frame 1: `BWU1 ++ u8(1) ++ challenge[16]`. */
class Bwu1Frame1(challenge: ByteArray) {
    private val challengeBytes = challenge.copyOf()
    val challenge: ByteArray get() = challengeBytes.copyOf()

    init {
        needSize(challenge, 16, "BWU1 challenge")
    }

    fun encode(): ByteArray = WifiWire.MAGIC_BWU1 + byteArrayOf(1) + challenge
}
