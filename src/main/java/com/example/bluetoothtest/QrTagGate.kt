package com.example.bluetoothtest

/** Receives a scanned tag that matched, with its purpose and the first message's ephemeral key. */
interface QrTagGate {
    fun onTagMatch(purpose: Bmh3Purpose, msg1Ephemeral: ByteArray)
}
