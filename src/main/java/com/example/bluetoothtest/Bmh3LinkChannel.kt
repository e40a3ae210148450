/*
 * Frames handshake messages over a byte stream. send writes a big-endian 4-byte length, then the
 * bytes, then flushes. receive reads the length and exactly that many bytes. Both directions
 * accept only 1 to 2048 bytes.
 */
package com.example.bluetoothtest

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream

/** Frames each handshake message with a 4-byte length prefix. */
class Bmh3LinkChannel(input: InputStream, output: OutputStream) : Bmh3Channel {
    companion object {
        const val MAX_FRAME_BYTES = 2048

        fun receiveFrame(data: DataInputStream): ByteArray {
            val length = data.readInt()
            // A bad length throws before any buffer is allocated; readFully throws EOFException if
            // the stream ends early.
            require(length in 1..MAX_FRAME_BYTES) { "Invalid handshake message size" }
            return ByteArray(length).also(data::readFully)
        }
    }

    private val data = DataInputStream(input)
    private val sink = DataOutputStream(output)

    override fun send(message: ByteArray) {
        require(message.size in 1..MAX_FRAME_BYTES) { "Handshake message is too large" }
        sink.writeInt(message.size)
        sink.write(message)
        sink.flush()
    }

    override fun receive(): ByteArray = receiveFrame(data)
}
