/*
 * Encrypts and decrypts with AES-256-GCM, building each 12-byte nonce from a caller-supplied
 * sequence number, so a given key and sequence always yield the same nonce. The top-level encrypt
 * and decrypt go through crypt, which gets a fresh Cipher on every call. Context keeps one Cipher
 * and re-initialises it through init before each operation, so one Context must finish one call
 * before the next starts.
 */
package com.example.bluetoothtest

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-256-GCM with a sequence number bound into the nonce. */
object MeshAead {
    /**
     * Both init and crypt reject any key of another length with IllegalArgumentException.
     */
    const val KEY_BYTES = 32
    /**
     * Equals TAG_BITS / 8; sealAfter sizes its output buffer with it.
     */
    const val TAG_BYTES = 16

    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    fun encrypt(
        key: ByteArray,
        sequence: Long,
        plaintext: ByteArray,
        associatedData: ByteArray,
    ): ByteArray = crypt(Cipher.ENCRYPT_MODE, key, sequence, plaintext, associatedData)

    fun decrypt(
        key: ByteArray,
        sequence: Long,
        ciphertext: ByteArray,
        associatedData: ByteArray,
    ): ByteArray = crypt(Cipher.DECRYPT_MODE, key, sequence, ciphertext, associatedData)

    /** Reusable cipher holder; not shared across concurrent operations. */
    class Context {
        // Volatile only makes the cached reference visible across threads; the Cipher's own state
        // still belongs to one operation at a time.
        @Volatile
        private var cipher: Cipher? = null

        // Returns the prefix unchanged, then ciphertext, then the 16-byte tag, with the prefix
        // authenticated as associated data; for example, a 5-byte prefix and a 10-byte plaintext
        // give 31 bytes, with ciphertext starting at index 5.
        fun sealAfter(
            key: ByteArray,
            sequence: Long,
            prefix: ByteArray,
            plaintext: ByteArray,
        ): ByteArray {
            val cipher = init(Cipher.ENCRYPT_MODE, key, sequence)
            cipher.updateAAD(prefix)
            // copyOf zero-fills up to the final length, so doFinal can write ciphertext and tag in
            // place after the prefix.
            val output = prefix.copyOf(prefix.size + plaintext.size + TAG_BYTES)
            val written = cipher.doFinal(plaintext, 0, plaintext.size, output, prefix.size)
            check(written == plaintext.size + TAG_BYTES) {
                "Unexpected AES-GCM output length $written"
            }
            return output
        }

        @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class,
        )
        // Authenticates input[0, aadLength) as associated data and decrypts input[offset, offset +
        // length), which must hold the ciphertext followed by its tag; a tag mismatch throws a
        // BadPaddingException subclass.
        fun decryptSlice(
            key: ByteArray,
            sequence: Long,
            input: ByteArray,
            aadLength: Int,
            offset: Int,
            length: Int,
        ): ByteArray {
            val cipher = init(Cipher.DECRYPT_MODE, key, sequence)
            cipher.updateAAD(input, 0, aadLength)
            return cipher.doFinal(input, offset, length)
        }

        @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class,
        )
        fun decrypt(
            key: ByteArray,
            sequence: Long,
            ciphertext: ByteArray,
            associatedData: ByteArray,
        ): ByteArray {
            val cipher = init(Cipher.DECRYPT_MODE, key, sequence)
            cipher.updateAAD(associatedData)
            return cipher.doFinal(ciphertext)
        }

        // Drops the cached Cipher so the next init fetches a new one.
        fun release() {
            cipher = null
        }

        @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            NoSuchPaddingException::class,
        )
        private fun init(mode: Int, key: ByteArray, sequence: Long): Cipher {
            require(key.size == KEY_BYTES) { "AES-256 requires a 32-byte key" }
            val spec = GCMParameterSpec(TAG_BITS, nonce(sequence))
            // Fetches a Cipher on first use and caches it for later calls.
            val cipher = cipher ?: Cipher.getInstance(TRANSFORMATION).also { cipher = it }
            // Re-initialising on every call resets the Cipher to this key and nonce.
            cipher.init(mode, SecretKeySpec(key, "AES"), spec)
            return cipher
        }
    }

    private fun crypt(
        mode: Int,
        key: ByteArray,
        sequence: Long,
        input: ByteArray,
        associatedData: ByteArray,
    ): ByteArray {
        require(key.size == KEY_BYTES) { "AES-256 requires a 32-byte key" }
        val spec = GCMParameterSpec(TAG_BITS, nonce(sequence))
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(mode, SecretKeySpec(key, "AES"), spec)
        cipher.updateAAD(associatedData)
        return cipher.doFinal(input)
    }

    /** Big-endian sequence number in the last eight bytes of a zeroed 12-byte nonce. */
    private fun nonce(sequence: Long): ByteArray {
        require(sequence >= 0) { "Sequence numbers must not be negative" }
        val out = ByteArray(NONCE_BYTES)
        for (i in 0 until Long.SIZE_BYTES) {
            // i = 0 writes the low byte to out[11]; sequence 258 (0x0102) gives out[10] = 1 and
            // out[11] = 2, with out[0..3] left zero.
            out[NONCE_BYTES - 1 - i] = (sequence ushr (8 * i)).toByte()
        }
        return out
    }
}
