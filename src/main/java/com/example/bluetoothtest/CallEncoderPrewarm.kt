package com.example.bluetoothtest

/**
 * Holds one pre-created encoder for a key until a call takes it. Preparation and release run
 * through the injected [run]; any key mismatch, preparation failure, encoder failure or
 * time-box expiry releases the held encoder and the caller proceeds as it would without prewarm.
 */
internal class CallEncoderPrewarm<K, E>(
    private val run: (Runnable) -> Unit,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit,
    private val prepare: (E) -> Unit,
    private val release: (E) -> Unit,
) {
    private class Held<K, E>(
        val key: K,
        val encoder: E,
        val sink: PrewarmPacketSink,
        val preparedAtMs: Long,
    ) {
        @Volatile var ready = false
        @Volatile var prepareError: Throwable? = null
    }

    class Taken<E>(val encoder: E, val sink: PrewarmPacketSink)

    /**
     * Guarded by this instance's lock; every access goes through a synchronized member.
     */
    private var held: Held<K, E>? = null

    val holding: Boolean
        @Synchronized get() = held != null

    /**
     * Prepares an encoder for [key] via [run] unless one for the same key is already held,
     * replacing a held encoder whose key no longer matches. [create] receives the hold-mode sink
     * and must fully construct and configure the encoder.
     */
    @Synchronized
    fun offer(key: K, create: (PrewarmPacketSink) -> E): Boolean {
        held?.let { existing ->
            if (existing.key == key) return false
            releaseLocked("profile_changed")
        }
        val sink = PrewarmPacketSink()
        // If create fails, nothing is held, because any earlier encoder was already released
        // above.
        val encoder = runCatching { create(sink) }.getOrElse { e ->
            log("BENCHMARK call_prewarm: event=skipped | reason=create_failed(${e.javaClass.simpleName})")
            return false
        }
        val entry = Held(key, encoder, sink, nowMs())
        held = entry
        log("BENCHMARK call_prewarm: event=prepare | key=$key")
        // prepare runs outside the lock through run; its outcome reaches take() only through the
        // volatile fields of this entry.
        run(Runnable {
            val start = nowMs()
            runCatching { prepare(encoder) }
                .onSuccess {
                    entry.ready = true
                    log("BENCHMARK call_prewarm: event=ready | prepareMs=${nowMs() - start}")
                }.onFailure { e ->
                    entry.prepareError = e
                    log("BENCHMARK call_prewarm: event=prepare_failed | error=${e.javaClass.simpleName}")
                }
        })
        return true
    }

    /**
     * Hands the held encoder over when its key matches and neither preparing nor encoding has
     * failed; otherwise returns null and releases the encoder via [run]. A null return therefore
     * always means the caller must build its own encoder.
     */
    @Synchronized
    fun take(key: K): Taken<E>? {
        val entry = held ?: return null
        // Checked in this order, and the first match names the release reason.
        val mismatch = when {
            entry.key != key -> "profile_changed"
            entry.prepareError != null -> "prepare_failed"
            entry.sink.failure != null -> "encoder_failed"
            else -> null
        }
        if (mismatch != null) {
            releaseLocked(mismatch)
            return null
        }
        // Cleared without releasing, because the encoder and sink now belong to the caller; ready
        // may still be false while prepare is running.
        held = null
        log("BENCHMARK call_prewarm: event=adopted | ready=${entry.ready} | heldMs=${nowMs() - entry.preparedAtMs} | discardedEarly=${entry.sink.discarded}")
        return Taken(entry.encoder, entry.sink)
    }

    /** Releases any held encoder. */
    @Synchronized
    fun release(reason: String) = releaseLocked(reason)

    /** Releases the held encoder once it has been held for a minute or longer. */
    @Synchronized
    fun expire() {
        val entry = held ?: return
        // Example: prepared at 10_000 ms, it is released by any expire() call at 70_000 ms or
        // later.
        if (nowMs() - entry.preparedAtMs >= 60_000L) releaseLocked("held_too_long")
    }

    private fun releaseLocked(reason: String) {
        val entry = held ?: return
        // Cleared before the release is queued so a later take() cannot hand out this encoder;
        // errors from release are swallowed.
        held = null
        log("BENCHMARK call_prewarm: event=released | reason=$reason | heldMs=${nowMs() - entry.preparedAtMs}")
        run(Runnable { runCatching { release(entry.encoder) } })
    }
}
