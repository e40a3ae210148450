/*
 * Serves random-access reads of a vault file by offset, copying across 4096-byte blocks and
 * keeping the last block read as a one-entry cache. Every read checks the DescriptorLease first,
 * and close both wipes the cache and closes that lease.
 */
package com.example.bluetoothtest

import java.io.Closeable
import java.io.IOException

class VaultRangeReader(
    private val vault: FileVault,
    private val localId: String,
    private val lease: DescriptorLease
) : Closeable {
    val size = vault.info(localId)?.totalSize ?: throw IllegalArgumentException("Unknown vault file")
    private var cached: ByteArray? = null
    private var cachedIndex = -1

    fun read(offset: Long, length: Int, into: ByteArray): Int {
        // The lease is checked here and again for each block, so liveness is rechecked between the
        // blocks of a long read.
        lease.checkLive()
        if (offset < 0 || length < 0 || length > into.size) throw IOException("Invalid range")
        // A read at or past the end returns 0 rather than an error, and the end of the range is
        // clamped to size.
        if (offset >= size) return 0
        val end = minOf(size, offset + length.toLong())
        var written = 0
        var position = offset
        // Reading at offset 4000 for 200 bytes copies 96 bytes from block 0, then 104 bytes from
        // the start of block 1.
        while (position < end) {
            lease.checkLive()
            val index = (position / 4096L).toInt()
            val bytes = block(index)
            val start = (position - index * 4096L).toInt()
            val count = minOf(bytes.size - start, (end - position).toInt())
            System.arraycopy(bytes, start, into, written, count)
            written += count
            position += count
        }
        return written
    }

    private fun block(index: Int): ByteArray {
        // Repeated reads within the same block reuse the cached array without calling the vault.
        cached?.takeIf { cachedIndex == index }?.let { return it }
        // The previous block is zeroed before a new one is fetched.
        cached?.fill(0)
        cached = try {
            vault.readBlock(localId, index)
        } catch (error: RuntimeException) {
            throw IOException("Vault block unavailable", error)
        }
        cachedIndex = index
        return cached!!
    }

    override fun close() {
        cached?.fill(0)
        cached = null
        cachedIndex = -1
        lease.close()
    }
}
