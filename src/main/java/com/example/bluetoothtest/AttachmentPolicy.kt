/*
 * Refuses empty files and files larger than the smaller of the configured maximum and 64,000,000
 * bytes, and estimates transfer seconds from size and link speed with 4% overhead.
 */
package com.example.bluetoothtest

/** Pure size checks and transfer-time estimates for V2 attachments. */
object AttachmentPolicy {
    fun check(size: Long, options: MessagingV2AttachOptions): AttachRefusal? {
        if (size <= 0) return AttachRefusal.Empty()
        val hardLimit = minOf(options.maxFileBytes, 64_000_000L)
        if (size > hardLimit) return AttachRefusal.TooLarge(size, hardLimit)
        return null
    }

    fun estimateSeconds(size: Long, kbps: Int): Long {
        if (kbps <= 0) return -1
        return ((size.toDouble() * 8 * 1.04) / (kbps.toDouble() * 1000)).toLong().coerceAtLeast(1)
    }
}
