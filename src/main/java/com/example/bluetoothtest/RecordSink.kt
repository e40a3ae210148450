package com.example.bluetoothtest

/**
 * A recorder's live ingress: typed payload in, an int result out.
 */
interface RecordSink {
    /**
     * The meaning of the returned int is defined by each implementation.
     */
    fun write(type: SecureRecordType, payload: ByteArray): Int
}
