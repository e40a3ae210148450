/*
 * Groups a record's type with its sequence number and its ciphertext length in bytes.
 */
package com.example.bluetoothtest

internal data class SecureRecordHeader(
    val type: SecureRecordType,
    val sequence: Long,
    val ciphertextBytes: Int
)
