package com.example.bluetoothtest

/**
 * Classifies one CoC writer span as a credit stall: at least [WINDOW_MS] since the first write,
 * at least [MIN_BYTES_WRITTEN] bytes written, nothing acknowledged, and the write blocked for at
 * least [WINDOW_MS].
 */
object CocCreditStall {
    const val WINDOW_MS = 1_000L

    /**
     * Any nonzero write qualifies. A span with zero bytes written is never a stall.
     */
    const val MIN_BYTES_WRITTEN = 1

    /**
     * All four must hold. For example, 1 200 ms since the first write, 512 bytes, 0 acknowledged
     * and 1 000 ms blocked is a stall; 999 ms blocked is not.
     */
    fun isStall(
        sinceFirstWriteMs: Long,
        bytesWritten: Long,
        bytesAcknowledged: Long,
        writeBlockedMs: Long,
    ): Boolean =
        sinceFirstWriteMs >= WINDOW_MS &&
            bytesWritten >= MIN_BYTES_WRITTEN &&
            bytesAcknowledged == 0L &&
            writeBlockedMs >= WINDOW_MS

    /** The benchmark log line for a classified credit stall. */
    fun logLine(owner: String, sinceFirstWriteMs: Long, bytesWritten: Long, writeBlockedMs: Long): String =
        "BENCHMARK coc_credit_stall: owner=$owner | sinceFirstWriteMs=$sinceFirstWriteMs | " +
            "bytesWritten=$bytesWritten | bytesAcknowledged=0 | writeBlockedMs=$writeBlockedMs | " +
            "classified=receiver_credit_stall | action=gatt_fallback"
}
