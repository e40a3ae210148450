/*
 * Pairs a record type with its payload bytes; data-class equality compares the payload arrays by
 * reference.
 */
package com.example.bluetoothtest

data class SecureRecord(
    val type: SecureRecordType,
    val payload: ByteArray
)
