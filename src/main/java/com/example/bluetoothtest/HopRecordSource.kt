package com.example.bluetoothtest

internal interface HopRecordSource {
    /** Current ceiling for record ciphertext size. */
    var maxCiphertextBytes: Int
    fun read(): SecureRecord
}
