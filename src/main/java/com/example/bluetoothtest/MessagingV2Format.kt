/*
 * Size limits, lifetimes and flag bits for the v2 message protocol, plus the ASCII segment context
 * bytes and the default MIME type.
 */
package com.example.bluetoothtest

import kotlin.text.Charsets

/** Protocol constants. */
object MessagingV2Format {
    const val MESSAGE_ID_BYTES = 16
    const val FILE_ID_BYTES = 16
    const val FILE_KEY_BYTES = 32
    const val BLOCK_BYTES = 4096
    const val SEGMENT_BLOCKS = 255
    const val MAX_SEGMENTS = 62
    /**
     * 255 blocks of 4096 bytes give 1,044,480 bytes per segment, so 62 segments hold 64,757,760
     * bytes.
     */
    const val SEGMENT_DATA_BYTES = BLOCK_BYTES * SEGMENT_BLOCKS
    const val MAX_FILE_BYTES = 64_000_000L
    const val INLINE_MAX_BYTES = 1_000_000
    const val TEXT_MAX_BYTES = 8000
    const val THUMBNAIL_MAX_BYTES = 16 * 1024
    const val THUMBNAIL_MAX_EDGE = 320
    const val NAME_MAX_BYTES = 96
    const val MIME_MAX_BYTES = 100
    const val TEXT_TTL_HOURS = 72
    const val SEGMENTED_TTL_HOURS = 14 * 24
    const val DISAPPEAR_FLOOR_SECONDS = 60 * 60
    const val MAX_DISAPPEAR_SECONDS = 365 * 24 * 60 * 60
    const val WANT_READ_RECEIPT = 0x01
    /**
     * Covers every bit of a byte except WANT_READ_RECEIPT's 0x01.
     */
    const val RESERVED_FLAG_MASK = 0xfe
    const val RECEIPT_MAX_IDS = 64
    val SEGMENT_CONTEXT = "BluetoothVideoMesh/StoreForward/Segment/1".toByteArray(Charsets.US_ASCII)
    val DEFAULT_MIME = "application/octet-stream"
}
