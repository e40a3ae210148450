package com.example.bluetoothtest

/**
 * Summary row for one store-and-forward message: its metadata, body size and a
 * preview, without the body itself.
 */
class ArchivedSummary(
    val bundleIdHex: String,
    val direction: MessageDirection,
    val peerNode: String,
    val receivedMs: Long,
    val createdMs: Long,
    val kind: MessageKind,
    val mime: String,
    val bodyBytes: Int,
    val expiryHour: Int,
    val preview: String,
) {
    /**
     * This row's share of the archive's footprint: the body plus a fixed
     * per-message overhead.
     */
    val storedBytes: Long
        get() = bodyBytes + 2 * 33L + 256L
}
