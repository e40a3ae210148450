package com.example.bluetoothtest

enum class EncoderInitFailure {
    /** NO_MEMORY / insufficient resources — retried after a pause, then at low priority. */
    RESOURCE,
    /** A BoundedCall timed out — never retried. */
    TIMEOUT,
    /** Anything else — the chain moves on to the next attempt. */
    OTHER,
    ;

    companion object {
        // MediaCodec.CodecException.ERROR_* values.
        const val ERROR_INSUFFICIENT_RESOURCE = 1100
        const val ERROR_RECLAIMED = 1101

        fun classify(error: Throwable, errorCode: Int? = null): EncoderInitFailure = when {
            // Checked first, so a timeout is never retried even if its code or message suggests
            // resources.
            error is BoundedCall.TimedOut -> TIMEOUT
            errorCode == ERROR_INSUFFICIENT_RESOURCE || errorCode == ERROR_RECLAIMED -> RESOURCE
            else -> {
                // Walk the cause chain too (up to four links).
                val text = generateSequence(error) { it.cause }
                    .take(4)
                    .joinToString(" ") { it.message.orEmpty() }
                    .lowercase()
                // Matching uses the lowercased messages of up to four chained throwables, so
                // letter case does not matter.
                when {
                    "0xfffffff4" in text || "no_memory" in text ||
                        "insufficient resource" in text -> RESOURCE
                    else -> OTHER
                }
            }
        }
    }
}
