/*
 * Streams a complete vault file to an OutputStream one block at a time, reporting progress after
 * each block and returning the total bytes written.
 */
package com.example.bluetoothtest

import java.io.OutputStream

object VaultExporter {
    fun copy(vault: FileVault, localId: String, output: OutputStream, onProgress: (Long, Long) -> Unit = { _, _ -> }): Long {
        val info = vault.info(localId) ?: throw IllegalArgumentException("Unknown vault file")
        // A partial file is refused with IllegalArgumentException before any byte is written.
        require(info.complete) { "The file is incomplete" }
        var copied = 0L
        for (block in 0 until info.blockCount) {
            val bytes = vault.readBlock(localId, block)
            try {
                output.write(bytes)
            } finally {
                // The block buffer is zeroed even when the write throws, so its contents do not
                // stay in memory.
                bytes.fill(0)
            }
            copied += bytes.size
            onProgress(copied, info.totalSize)
        }
        output.flush()
        return copied
    }
}
