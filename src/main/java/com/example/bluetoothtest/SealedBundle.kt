package com.example.bluetoothtest

/**
 * One sealed unit: a header record plus its sealed chunks, in order.
 */
class SealedBundle(val header: BundleHeader, val chunks: List<ByteArray>) {
    /**
     * Read from the header on each access; no separate copy is kept.
     */
    val bundleId: ByteArray get() = header.bundleId
}
