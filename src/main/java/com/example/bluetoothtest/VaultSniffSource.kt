/*
 * Implements SniffSource over a vault file, fixing its size at construction and passing each
 * ranged read to the vault.
 */
package com.example.bluetoothtest

class VaultSniffSource(
    private val vault: FileVault,
    private val localId: String,
) : SniffSource {
    override val size = vault.info(localId)?.totalSize ?: throw IllegalArgumentException("Unknown vault file")

    override fun read(offset: Long, length: Int): ByteArray = vault.read(localId, offset, length)
}
