/*
 * Exposes a vault file as a sequential InputStream that loads one 4096-byte block at a time and
 * holds only that block between reads.
 */
package com.example.bluetoothtest

import java.io.InputStream

class VaultInputStream(
    private val vault: FileVault,
    private val localId: String,
) : InputStream() {
    /**
     * The size is resolved once at construction, so an unknown id fails here, not on the first
     * read.
     */
    private val size = vault.info(localId)?.totalSize ?: throw IllegalArgumentException("Unknown vault file")
    private var position = 0L
    private var blockIndex = -1
    private var block: ByteArray? = null

    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(into: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (position >= size) return -1
        // The block index comes from the position: position 5000 gives block 1, starting 904 bytes
        // in.
        val wanted = (position / 4096L).toInt()
        if (wanted != blockIndex) {
            // The outgoing block is zeroed before it is replaced.
            block?.fill(0)
            block = vault.readBlock(localId, wanted)
            blockIndex = wanted
        }
        val bytes = block ?: throw IllegalArgumentException("Required value was null.")
        val start = (position - wanted * 4096L).toInt()
        // A read never crosses a block boundary, so a caller may get fewer bytes than it asked for
        // and must loop.
        val count = minOf(length, bytes.size - start)
        System.arraycopy(bytes, start, into, offset, count)
        position += count
        return count
    }

    override fun close() {
        // Close wipes the cached block but keeps the position, so a later read reloads that block.
        block?.fill(0)
        block = null
        blockIndex = -1
    }
}
