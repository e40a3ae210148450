package com.example.bluetoothtest

/**
 * One page of a device name: a 6-byte rdi, a 4-byte hash, page [index] of
 * [count] (at most 4 pages) and a chunk of 1 to 10 bytes.
 */
class NamePage(rdi: ByteArray, hash: ByteArray, val index: Int, val count: Int, chunk: ByteArray) {
    init {
        require(rdi.size == 6 && hash.size == 4)
        // The index is zero-based: a name of 3 pages uses indexes 0, 1 and 2.
        require(count in 1..4 && index in 0 until count)
        require(chunk.size in 1..10)
    }

    /**
     * The arrays are copied only after validation, so later changes by the caller cannot break
     * these rules.
     */
    val rdi: ByteArray = rdi.copyOf()
    val hash: ByteArray = hash.copyOf()
    val chunk: ByteArray = chunk.copyOf()
}
