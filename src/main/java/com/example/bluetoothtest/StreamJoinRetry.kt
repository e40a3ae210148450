package com.example.bluetoothtest

/**
 * Remembers the stream a subscriber failed to join so the join can be retried.
 * A pending retry may fire right away and goes stale [WINDOW_MS] after it was
 * stashed. Automatic retries (when [enabled]) happen at most once per target
 * until that target joins successfully.
 */
class StreamJoinRetry<T>(
    private val enabled: () -> Boolean = { DebugTunables.streamJoinRetry },
) {
    // Single slot: every new stash replaces the previous entry.
    var pending: Pending<T>? = null
        private set

    data class Pending<T>(
        val target: T,
        val notBeforeMs: Long,
        val expiresMs: Long,
        val auto: Boolean,
    )

    /**
     * The join for [target] failed. Stash it for one automatic retry, but only
     * when auto-retry is enabled and [target] has not already spent its single
     * auto attempt. Returns the stashed entry, or null when nothing was stashed.
     */
    fun onJoinFailed(target: T, nowMs: Long): Pending<T>? {
        /**
         * The attempt is spent when stashed, so an auto entry that is cancelled or expires still
         * uses up the target's one retry.
         */
        if (!enabled() || target in autoUsed) return null
        autoUsed.add(target)
        /**
         * notBeforeMs = nowMs lets it fire at once. Stashed at 1,000, it stays usable through
         * 31,000 inclusive.
         */
        return Pending(target, nowMs, nowMs + WINDOW_MS, auto = true).also { pending = it }
    }

    // Per-target single-shot cap on the auto-retry (see onJoinFailed).
    // Cleared on a successful join, so one genuine recovery re-arms the next
    // failure; a stream that never joins again burns a single retry and
    // then waits on a human tap instead of looping.
    private val autoUsed = HashSet<T>()

    /**
     * The subscriber tapped "Try again" on [target]: stash it for up to
     * [WINDOW_MS].
     */
    fun onTryAgain(target: T, nowMs: Long): Pending<T> =
        Pending(target, nowMs, nowMs + WINDOW_MS, auto = false).also { pending = it }

    /**
     * [target] joined: its auto-retry cap is reset for a later failure.
     */
    fun onJoined(target: T) {
        autoUsed.remove(target)
    }

    /**
     * Drop the stashed retry without touching the auto-retry cap.
     */
    fun cancel() {
        pending = null
    }

    /**
     * The listed item to retry, or null. Returns the first item in [listed] that
     * [matches] the stashed target once the window has opened and before it has
     * expired; an expired entry is dropped, and a returned one is consumed.
     */
    fun <P> take(nowMs: Long, listed: List<P>, matches: (T, P) -> Boolean): P? {
        val p = pending ?: return null
        // Expiry is checked first, so an expired entry is dropped even when no listed item would
        // match.
        if (nowMs > p.expiresMs) {
            pending = null
            return null
        }
        if (nowMs < p.notBeforeMs) return null
        // When nothing in listed matches, the entry is kept for a later listing within the window.
        val target = listed.firstOrNull { matches(p.target, it) } ?: return null
        pending = null
        return target
    }

    companion object {
        const val WINDOW_MS = 30_000L

        fun failureMessage(title: String?): String {
            // A null or blank title falls back to the generic message.
            val print = title?.takeIf(String::isNotBlank)
            return if (print == null) "Couldn't join the stream." else "Couldn't join $print."
        }
    }
}
