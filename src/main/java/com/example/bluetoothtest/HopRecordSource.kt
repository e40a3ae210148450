package com.example.bluetoothtest

interface HopRecordSource {
    /** Current ceiling for record ciphertext size. */
    var maxCiphertextBytes: Int
    fun read(): SecureRecord
}
