/*
 * A record sink that can also flush; HopLink's writer implements it.
 */
package com.example.bluetoothtest

interface HopRecordSink : RecordSink {
    override fun write(type: SecureRecordType, payload: ByteArray): Int
    fun flush()
}
