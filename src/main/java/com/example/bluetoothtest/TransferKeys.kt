/*
 * Maps transfer ids to key bytes, held hex-encoded in an encrypted properties file that is loaded
 * once at construction. Each put, and each erase that removes a key, rewrites the whole file,
 * while get and has read only the in-memory copy.
 */
package com.example.bluetoothtest

import java.io.File

/**
 * Per-transfer keys, stored hex-encoded in a sealed properties file.
 */
class TransferKeys(private val file: File, private val cipher: AtRestCipher) {
    private val properties = readSealedProperties(file, cipher)

    @Synchronized
    fun put(transferId: String, key: ByteArray) {
        properties.setProperty(transferId, key.sfHex())
        writeSealedProperties(file, cipher, properties)
    }

    @Synchronized
    fun get(transferId: String): ByteArray? =
        properties.getProperty(transferId)?.let { hexToBytes(it) }

    @Synchronized
    fun has(transferId: String): Boolean = properties.containsKey(transferId)

    @Synchronized
    fun erase(transferId: String) {
        // Erasing an absent id skips the write.
        if (properties.remove(transferId) != null) {
            writeSealedProperties(file, cipher, properties)
        }
    }

    @Synchronized
    fun count(): Int = properties.size
}
