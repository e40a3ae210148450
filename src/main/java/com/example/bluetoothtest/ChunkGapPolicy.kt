package com.example.bluetoothtest

/** Named loss threshold: a hole may be held briefly for an order inversion, not an ACK ledger. */
object ChunkGapPolicy {
    const val GAP_CHUNKS = 128
    const val GAP_MS = 1_000L

    /**
     * Either limit alone marks the hole lost. Exactly 1000 ms or 128 parked chunks already count.
     */
    fun lost(heldMs: Long, parkedChunks: Int): Boolean = heldMs >= GAP_MS || parkedChunks >= GAP_CHUNKS

    fun reason(missing: Int, parkedChunks: Int, heldMs: Long): String =
        "GATT chunk $missing was lost ($parkedChunks later chunks waited $heldMs ms)"
}
