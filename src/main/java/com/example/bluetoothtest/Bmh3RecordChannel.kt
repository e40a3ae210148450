package com.example.bluetoothtest

/**
 * BMH3 messages travel as SecureRecordType.END_TO_END_HANDSHAKE records
 * over the live secure channel.
 */
class Bmh3RecordChannel(private val link: SecureBluetoothSession) : Bmh3Channel {
    override fun send(message: ByteArray) {
        link.writer.write(SecureRecordType.END_TO_END_HANDSHAKE, message)
        // Flush at once: the peer blocks waiting for this message before it can answer.
        link.writer.flush()
    }

    override fun receive(): ByteArray {
        val record = link.reader.read()
        // A record of any other type fails the handshake with IllegalArgumentException; it is not
        // skipped.
        require(record.type == SecureRecordType.END_TO_END_HANDSHAKE) { "Expected an end-to-end handshake" }
        return record.payload
    }
}
