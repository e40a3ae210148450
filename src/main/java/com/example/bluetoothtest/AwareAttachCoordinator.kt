/*
 * Coordinates one Wi-Fi Aware attachment shared by holders keyed by AwareHold, moving IDLE to
 * ATTACHING to ATTACHED and back to IDLE. An acquire in IDLE starts an attach after ledger,
 * circuit, backoff and port precheck gates. A later acquire joins the running attach or receives
 * the current session. Platform callbacks carry the attach token, and any token other than the
 * current one is treated as stale. Consecutive failures grow an exponential backoff, and at six
 * they disable attaching for an hour.
 */
package com.example.bluetoothtest

import java.util.LinkedHashMap

/**
 * State machine for one Wi-Fi Aware attachment shared by several holders.
 */
class AwareAttachCoordinator<S>(
    private val port: AwareAttachPort<S>,
    private val ledger: WifiLedger,
    private val clock: () -> Long,
) {
    private enum class State { IDLE, ATTACHING, ATTACHED }

    /**
     * LinkedHashMap keeps join order for notification loops. Acquiring again with an existing hold
     * replaces its holder.
     */
    private val holders = LinkedHashMap<AwareHold, AwareHolder<S>>()
    private var state = State.IDLE
    private var session: S? = null
    /**
     * tokenSeq only grows, so the first token is 1. token is reset to 0 when an attach fails or is
     * torn down, so callbacks from older attaches never match.
     */
    private var token = 0L
    private var tokenSeq = 0L
    private var consecutiveFailures = 0
    private var backoffUntilMs = 0L
    private var disabledUntilMs = 0L
    private val timeoutTag = Any()

    /** True while attaching or attached. */
    @Volatile
    var heldOrAttaching = false
        private set

    /** Set when the last holder leaves while ATTACHING; cleared when a new attach starts or a holder joins. */
    private var abandoned = false

    fun acquire(hold: AwareHold, holder: AwareHolder<S>) {
        holders[hold] = holder
        when (state) {
            State.ATTACHED -> {
                val current = session
                // The session is captured now, and the posted block skips the callback if the hold
                // was released before it runs.
                port.post { if (hold in holders && current != null) holder.onAttached(current) }
            }
            State.ATTACHING -> abandoned = false
            State.IDLE -> beginAttach()
        }
    }

    private fun beginAttach() {
        // An active direct group blocks attaching
        if (ledger.directGroupActive) return failAll(AttachFailure.BUSY_DIRECT)
        val now = clock()
        // The circuit window is checked before backoff; both reject every waiting holder without
        // touching the port.
        if (now < disabledUntilMs) return failAll(AttachFailure.DISABLED)
        if (now < backoffUntilMs) return failAll(AttachFailure.BACKOFF)
        port.registerReceivers()
        // A precheck failure undoes the receiver registration made just above.
        port.precheck()?.let { reason ->
            port.unregisterReceivers()
            return failAll(reason)
        }
        // Recorded before the attach starts
        ledger.otherClientAtAttach = port.deviceAttachedByAnyone()
        state = State.ATTACHING
        tokenSeq++
        token = tokenSeq
        abandoned = false
        refreshFlags()
        log("start", null)
        // The timeout captures this attach's token, so a timeout firing after a newer attach began
        // is ignored by onAttachFailed.
        val thisToken = token
        port.postDelayed(timeoutTag, ATTACH_TIMEOUT_MS) {
            log("timeout", "attach_timeout")
            onAttachFailed(thisToken, AttachFailure.ATTACH_TIMEOUT)
        }
        try {
            port.startAttach(token)
        } catch (e: RuntimeException) {
            // A synchronous exception is handled like an asynchronous failure, including backoff
            // and failAll.
            onAttachFailed(token, AttachFailure.EXCEPTION)
        }
    }

    private fun failAll(reason: AttachFailure) {
        // The map is copied and cleared before posting, so failed holders must acquire again to
        // retry.
        val snapshot = holders.toMap()
        holders.clear()
        state = State.IDLE
        refreshFlags()
        for ((_, holder) in snapshot) port.post { holder.onAttachFailed(reason) }
    }

    fun onAttached(token: Long, session: S) {
        if (token != this.token || state != State.ATTACHING) {
            port.closeSession(session)   // stale token or state: close the unused session
            return
        }
        port.cancel(timeoutTag)
        this.session = session
        state = State.ATTACHED
        consecutiveFailures = 0
        refreshFlags()
        log("ok", null)
        if (holders.isEmpty()) {
            // All holders left while attaching: drop quietly
            dropAttachedSession()
            return
        }
        // Iterates over a copy. Each posted callback rechecks membership, so a release before
        // delivery suppresses it.
        for ((hold, holder) in holders.toMap()) {
            port.post { if (hold in holders) holder.onAttached(session) }
        }
    }

    /** Wrong tokens are ignored: a cancelled attach never counts as a failure. */
    fun onAttachFailed(token: Long, reason: AttachFailure) {
        // Checking both token and state means a timeout and a late platform failure for the same
        // attach count only once.
        if (token != this.token || state != State.ATTACHING) return
        port.cancel(timeoutTag)
        this.token = 0L  // a late attached() for this attach now sees a stale token and closes the session
        consecutiveFailures++
        ledger.recordLocalFault("attach_${reason.name.lowercase()}")
        backoffUntilMs = clock() + backoffMs(consecutiveFailures)
        log("failed", reason.name.lowercase())
        // At 6 consecutive failures attaching is disabled for an hour; only a successful
        // onAttached resets the count.
        if (consecutiveFailures >= CIRCUIT_THRESHOLD) {
            disabledUntilMs = clock() + CIRCUIT_COOLDOWN_MS
            log("disabled", reason.name.lowercase())
        } else {
            log("backoff", reason.name.lowercase())
        }
        port.unregisterReceivers()
        failAll(reason)
    }

    /** 2 s × 2^(n-1), capped at 5 min. */
    private fun backoffMs(failures: Int): Long =
        minOf(BACKOFF_MAX_MS, BACKOFF_BASE_MS * (1L shl (failures - 1).coerceIn(0, 20)))

    fun onSessionTerminated(token: Long) {
        // A terminated session from an earlier attach is ignored.
        if (token != this.token) return
        down(AwareDownReason.SESSION_TERMINATED)
    }

    fun onAwareUnavailable(reason: AwareDownReason) = down(reason)

    fun shutdown(reason: AwareDownReason = AwareDownReason.SHUTDOWN) = down(reason)

    private fun down(reason: AwareDownReason) {
        if (state == State.IDLE) return
        val wasAttached = state == State.ATTACHED
        val wasAttaching = state == State.ATTACHING
        val snapshot = holders.toMap()
        holders.clear()
        if (wasAttached) {
            session?.let(port::closeSession)
            session = null
        }
        if (wasAttaching) {
            port.cancel(timeoutTag)
            token = 0L
        }
        state = State.IDLE
        port.unregisterReceivers()
        refreshFlags()
        // For example, WIFI_OFF during ATTACHING yields onAttachFailed(WIFI_OFF), while SHUTDOWN,
        // or any reason after ATTACHED, yields onAwareDown.
        for ((_, holder) in snapshot) {
            // Holders that never got a session see an attach failure, unless shutting down
            if (!wasAttached && reason != AwareDownReason.SHUTDOWN) {
                val fail = when (reason) {
                    AwareDownReason.WIFI_OFF -> AttachFailure.WIFI_OFF
                    else -> AttachFailure.UNAVAILABLE
                }
                port.post { holder.onAttachFailed(fail) }
            } else {
                port.post { holder.onAwareDown(reason) }
            }
        }
        log("down", reason.name.lowercase())
    }

    fun release(hold: AwareHold): Boolean {
        // Returns false for an unknown hold. The shared attachment is dropped only when the last
        // holder leaves.
        if (holders.remove(hold) == null) return false
        if (holders.isNotEmpty()) return true
        when (state) {
            State.ATTACHED -> dropAttachedSession()
            State.ATTACHING -> abandoned = true  // attach keeps running; the session is dropped on arrival
            State.IDLE -> {}
        }
        return true
    }

    private fun dropAttachedSession() {
        session?.let(port::closeSession)
        session = null
        state = State.IDLE
        // Records the release time; no holder is notified because none remain.
        ledger.lastReleaseMs = clock()
        port.unregisterReceivers()
        refreshFlags()
        log("release", null)
    }

    private fun refreshFlags() {
        // Called on every state change, so both flags mirror state; the volatile field lets other
        // threads read it.
        heldOrAttaching = state != State.IDLE
        ledger.awareHeld = state != State.IDLE
    }

    private fun log(step: String, reason: String?) {
        port.log(
            WifiLog.upgrade(
                "attach",
                "step" to step,
                "holders" to holders.size,
                "consecutive" to consecutiveFailures,
                "reason" to reason,
            )
        )
    }

    companion object {
        private const val ATTACH_TIMEOUT_MS = 8_000L
        private const val BACKOFF_BASE_MS = 2_000L
        private const val BACKOFF_MAX_MS = 300_000L
        private const val CIRCUIT_THRESHOLD = 6
        private const val CIRCUIT_COOLDOWN_MS = 3_600_000L
    }
}
