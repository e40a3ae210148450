package com.example.bluetoothtest

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * The signer block after a `BTL1` header: the per-stream public key, the identity public key
 * (both DER SubjectPublicKeyInfo) and the identity's signature over [AudioLive.certMessage].
 * Each field travels as a two-byte length and its bytes.
 */
class AudioLiveHeaderAuth(
    val ephemeralSpki: ByteArray,
    val identitySpki: ByteArray,
    val certificate: ByteArray,
) {
    /** Writes the three fields in order. */
    @Throws(IOException::class)
    fun writeTo(output: OutputStream) {
        val data = DataOutputStream(output)
        for (field in listOf(ephemeralSpki, identitySpki, certificate)) {
            require(field.size in 1..MAX_FIELD_BYTES) { "Audio live signer field of ${field.size} bytes" }
            data.writeShort(field.size)
            data.write(field)
        }
    }

    companion object {
        /** A P-256 key is 91 bytes and its DER signature at most 72, so this is ample. */
        const val MAX_FIELD_BYTES = 256

        /** Reads the block [writeTo] writes; a field length outside 1..[MAX_FIELD_BYTES] fails. */
        @Throws(IOException::class)
        fun readFrom(input: InputStream): AudioLiveHeaderAuth {
            val data = input as? DataInputStream ?: DataInputStream(input)
            fun field(): ByteArray {
                val size = data.readUnsignedShort()
                require(size in 1..MAX_FIELD_BYTES) { "Invalid audio live signer field of $size bytes" }
                return ByteArray(size).also(data::readFully)
            }
            return AudioLiveHeaderAuth(field(), field(), field())
        }
    }
}
