/*
 * Starts an encoder by passing a series of attempts to a caller-supplied perform callback, and
 * returns as soon as one of them succeeds. Candidates are tried in order, and each one is tried
 * with several sets of optional keys dropped. Every attempt is timed and recorded. Resource
 * failures get a paused retry and then a low-priority retry, while a timeout abandons the current
 * encoder. When nothing works, run throws EncoderInitExhausted with all records, and benchmarkLine
 * turns either result into one log line.
 */
package com.example.bluetoothtest

/**
 * Pure fallback engine for encoder initialization.
 *
 * A thrown [VirtualMachineError] is never swallowed.
 */
class EncoderInitChain(
    private val candidates: List<String>,
    private val applied: List<EncoderOptionalKey>,
    /** Backoff for resource pressure; injectable. */
    private val sleep: (Long) -> Unit = Thread::sleep,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    init {
        // Without a candidate the loops would run no attempt and run would go straight to the
        // exhausted throw.
        require(candidates.isNotEmpty()) { "an encoder candidate is required" }
    }

    fun run(
        perform: (EncoderInitAttempt) -> Unit,
        errorCodeOf: (Throwable) -> Int? = { null },
    ): EncoderInitOutcome {
        val records = mutableListOf<EncoderInitRecord>()
        val startedMs = nowMs()
        var firstError: Throwable? = null

        // Returns null on success or the classified failure otherwise. Once MAX_ATTEMPTS records
        // exist, it returns OTHER without calling perform, so the remaining loop steps fall
        // through to the throw.
        fun tryAttempt(attempt: EncoderInitAttempt): EncoderInitFailure? {
            if (records.size >= MAX_ATTEMPTS) return EncoderInitFailure.OTHER
            val begin = nowMs()
            return try {
                perform(attempt)
                records += EncoderInitRecord(attempt, null, null, nowMs() - begin)
                null
            } catch (error: Throwable) {
                // These errors leave run at once and are neither recorded nor suppressed.
                if (error is VirtualMachineError) throw error
                // The first error becomes the cause of EncoderInitExhausted, and each later error
                // is attached to it as suppressed.
                if (firstError == null) {
                    firstError = error
                } else {
                    firstError?.addSuppressed(error)
                }
                // A truncated message keeps each record short; the error code, if any, comes from
                // errorCodeOf.
                val failure = EncoderInitFailure.classify(error, errorCodeOf(error))
                records += EncoderInitRecord(
                    attempt,
                    "${error.javaClass.simpleName}: ${error.message.orEmpty().take(120)}",
                    failure,
                    nowMs() - begin,
                )
                failure
            }
        }

        // This relies on the successful attempt being the last record, which holds because
        // tryAttempt appends its record before returning null.
        fun success(): EncoderInitOutcome = EncoderInitOutcome(
            effective = records.last().attempt,
            records = records.toList(),
            totalMs = nowMs() - startedMs,
        )

        // With keys A (ordinal 0) and B (ordinal 1), the primary encoder tries dropping {}, {A}
        // and then {A,B}. The reasons are "requested", then "drop_" plus A's label, then "drop_"
        // plus B's label.
        val keyOrder = applied.sortedBy { it.ordinal }
        for ((encoderIndex, encoder) in candidates.withIndex()) {
            // Primary encoder: progressive subsets. Alternatives: fewer attempts.
            val keySets = if (encoderIndex == 0) {
                (0..keyOrder.size).map { keyOrder.take(it).toSet() }
            } else {
                // When applied is empty, distinct collapses this to a single attempt.
                listOf(emptySet(), keyOrder.toSet()).distinct()
            }
            for ((setIndex, keys) in keySets.withIndex()) {
                val reason = when {
                    encoderIndex > 0 -> "next_encoder"
                    setIndex == 0 -> "requested"
                    else -> "drop_${keys.maxByOrNull { it.ordinal }?.label ?: "keys"}"
                }
                when (tryAttempt(EncoderInitAttempt(encoder, keys, false, reason))) {
                    null -> return success()
                    EncoderInitFailure.RESOURCE -> {
                        sleep(RESOURCE_PAUSE_MS)
                        when (tryAttempt(EncoderInitAttempt(encoder, keys, false, "retry_after_resource_error"))) {
                            null -> return success()
                            EncoderInitFailure.RESOURCE -> {
                                sleep(RESOURCE_PAUSE_MS)
                                when (tryAttempt(EncoderInitAttempt(encoder, keys, true, "retry_priority_1"))) {
                                    null -> return success()
                                    // OTHER moves on to the next key set. RESOURCE or TIMEOUT
                                    // breaks out of the key-set loop and goes to the next
                                    // candidate.
                                    EncoderInitFailure.OTHER -> { }
                                    else -> break
                                }
                            }
                            EncoderInitFailure.TIMEOUT -> break
                            EncoderInitFailure.OTHER -> { }
                        }
                    }
                    // A timeout skips the rest of this encoder's key sets.
                    EncoderInitFailure.TIMEOUT -> break
                    EncoderInitFailure.OTHER -> Unit
                }
            }
        }
        // The message quotes the last record's error, while the cause stays the first error.
        throw EncoderInitExhausted(
            "Encoder could not be started after ${records.size} attempt(s): " +
                (records.lastOrNull()?.error ?: "no attempt"),
            firstError ?: IllegalStateException("no encoder attempt ran"),
            records.toList(),
        )
    }

    companion object {
        const val MAX_ATTEMPTS = 12
        const val RESOURCE_PAUSE_MS = 250L

        /**
         * One machine-readable BENCHMARK line covering the whole fallback
         * session — success or exhaustion.
         */
        fun benchmarkLine(
            requestedEncoder: String,
            requestedKeys: List<EncoderOptionalKey>,
            outcome: EncoderInitOutcome?,
            exhausted: EncoderInitExhausted?,
        ): String {
            // If both outcome and exhausted are null, the attempts array is empty.
            val records = outcome?.records ?: exhausted?.records.orEmpty()
            val fields = buildList {
                add("\"requested_encoder\":${quote(requestedEncoder)}")
                add("\"requested_optional_keys\":${quoteAll(requestedKeys.map { it.label })}")
                add("\"result\":${quote(if (outcome != null) "started" else "failed")}")
                outcome?.let {
                    add("\"effective_encoder\":${quote(it.effective.encoder)}")
                    add("\"dropped_keys\":${quoteAll(it.effective.dropped.sortedBy { k -> k.ordinal }.map { k -> k.label })}")
                    add("\"priority\":${if (it.effective.lowPriority) 1 else 0}")
                    add("\"total_ms\":${it.totalMs}")
                    // Reported as true when the encoder changed, any key was dropped or low
                    // priority was used.
                    add("\"fell_back\":${it.effective.encoder != requestedEncoder || it.effective.dropped.isNotEmpty() || it.effective.lowPriority}")
                }
                add(
                    "\"attempts\":" + records.joinToString(",", "[", "]") { record ->
                        "{\"encoder\":${quote(record.attempt.encoder)}," +
                            "\"dropped\":${quoteAll(record.attempt.dropped.sortedBy { k -> k.ordinal }.map { k -> k.label })}," +
                            "\"priority\":${if (record.attempt.lowPriority) 1 else 0}," +
                            "\"reason\":${quote(record.attempt.reason)}," +
                            "\"ok\":${record.error == null}," +
                            "\"failure\":${record.failure?.let { quote(it.name) } ?: "null"}," +
                            "\"error\":${record.error?.let { quote(it) } ?: "null"}," +
                            "\"ms\":${record.ms}}"
                    },
                )
            }
            // A fixed prefix and tag come before one JSON object.
            return "BENCHMARK encoder_init_fallback v1 " + fields.joinToString(",", "{", "}")
        }

        private fun quote(text: String): String {
            val builder = StringBuilder("\"")
            for (char in text) {
                when {
                    char == '"' -> builder.append("\\\"")
                    char == '\\' -> builder.append("\\\\")
                    // Control characters become spaces rather than escapes, so the output stays on
                    // one line.
                    char.code < 0x20 -> builder.append(' ')
                    else -> builder.append(char)
                }
            }
            builder.append('"')
            return builder.toString()
        }

        private fun quoteAll(items: List<String>): String =
            items.joinToString(",", "[", "]") { quote(it) }
    }
}
