package com.example.bluetoothtest

import android.os.SystemClock
import java.util.EnumMap

/**
 * Process-scoped, thread-safe record of how much GATT pool budget our failures account for.
 *
 * ## 1. At most one automatic reclaim attempt per situation.
 *
 * Closing idle clients is attempted exactly once; a retry that fails is surfaced, never repeated.
 *
 * ## 2. Device-wide exhaustion guidance: restart the Bluetooth adapter (or the phone).
 *
 * - [onConnectFailure] with `peerInRange = true` — a streak of failures spanning at least
 *   [MIN_PEERS] distinct peers and reaching [THRESHOLD] raises the guidance.
 *
 * - [registrationGuidanceDue] — repeated registration failures inside a short window raise it too.
 */
class PoolExhaustionPolicy(private val clock: () -> Long = { SystemClock.elapsedRealtime() }) {

    enum class Action {
        /** A client-pool status with idle clients to spare: close them, then retry exactly once. */
        RETRY_AFTER_CLOSING_IDLE,

        /** A client-pool status we will report honestly instead. */
        SURFACE,

        /** Not a client-pool status; leave the failure to the normal giveup path. */
        NOT_A_POOL_FAILURE,
    }

    @Synchronized
    fun onRegistrationFailure(source: PoolSource) {
        val now = clock()
        // One timestamp serves all sources. A gap over 120 s since any registration failure drops
        // every source's count before this one is added.
        if (registrationFailures.isNotEmpty() && now - registrationLastMs > REGISTRATION_STALE_MS) {
            registrationFailures.clear()
        }
        registrationLastMs = now
        registrationFailures[source] = (registrationFailures[source] ?: 0) + 1
    }

    @Synchronized
    fun onRegistrationSuccess(source: PoolSource) {
        registrationFailures.remove(source)
    }

    @Synchronized
    fun onConnectFailure(status: Int, peer: String?, peerInRange: Boolean, ownIdleClients: Int): Action {
        // In-range failures extend the streak before the status is classified, so non-pool
        // statuses count toward guidance too.
        if (peerInRange) {
            streak++
            if (peer != null) streakPeers += peer
            // Zero means guidance is unset; once set, it holds until onConnectSuccess.
            if (streak >= THRESHOLD && streakPeers.size >= MIN_PEERS && restartGuidanceAtMs == 0L) {
                restartGuidanceAtMs = clock()
            }
        }
        if (GattResourceRegistry.classifyStatus(status) == PoolVerdict.NONE) return Action.NOT_A_POOL_FAILURE
        // Only onConnectSuccess resets the allowance, so one retry is granted between successes.
        // Without idle clients, no retry is used up.
        if (poolRetriesUsed == 0 && ownIdleClients > 0) {
            poolRetriesUsed++   // the cap: whatever the retry reports is final
            return Action.RETRY_AFTER_CLOSING_IDLE
        }
        return Action.SURFACE
    }

    /**
     * A connection completed: the retry allowance and any earlier guidance stop applying, and the
     * client registration failures are cleared.
     */
    @Synchronized
    fun onConnectSuccess() {
        poolRetriesUsed = 0
        streak = 0
        streakPeers.clear()
        restartGuidanceAtMs = 0L
        // Only the client count clears; server and scanner registration counts persist.
        registrationFailures.remove(PoolSource.CLIENT)
    }

    /**
     * A client create wedged in the native stack. Unlike connect failures this is not range-gated.
     */
    @Synchronized
    fun onNativeClientWedge() {
        // Clamped to at least 1 so a clock reading of 0 is not taken for "unset".
        if (restartGuidanceAtMs == 0L) restartGuidanceAtMs = clock().coerceAtLeast(1L)
    }

    @Synchronized
    fun restartGuidanceDue(): Boolean = restartGuidanceAtMs != 0L || registrationGuidanceDue()

    /** Only the just-registered source must be inside the freshness window. */
    @Synchronized
    fun registrationGuidanceDue(source: PoolSource): Boolean =
        clock() - registrationLastMs <= REGISTRATION_STALE_MS &&
            (registrationFailures[source] ?: 0) >= REGISTRATION_THRESHOLD

    // This is the same test as the public overload, applied to any source.
    private fun registrationGuidanceDue(): Boolean =
        registrationFailures.isNotEmpty() &&
            clock() - registrationLastMs <= REGISTRATION_STALE_MS &&
            registrationFailures.values.any { it >= REGISTRATION_THRESHOLD }

    companion object {
        const val GUIDANCE =
            "Bluetooth may be stuck: connections to nearby phones keep failing. " +
                "Turn Bluetooth off and on, or restart the phone."

        /** Failures in a streak before restart guidance is raised. */
        const val THRESHOLD = 6

        /** Distinct peers a streak spans before device-wide exhaustion is the better explanation. */
        const val MIN_PEERS = 2

        /** Registration failures further apart than this are not treated as one burst. */
        const val REGISTRATION_STALE_MS = 120_000L

        /** Registration failures per source that make guidance due. */
        const val REGISTRATION_THRESHOLD = 3

        /**
         * One process-wide instance, timed by elapsedRealtime.
         */
        val shared: PoolExhaustionPolicy = PoolExhaustionPolicy()
    }

    /** Registration failures per source. */
    private val registrationFailures = EnumMap<PoolSource, Int>(PoolSource::class.java)
    private var registrationLastMs = 0L
    private var poolRetriesUsed = 0
    private var streak = 0
    // A set, so six failures against one peer give streak 6 but one peer, short of MIN_PEERS.
    private val streakPeers = LinkedHashSet<String>()
    private var restartGuidanceAtMs = 0L
}
