package com.example.bluetoothtest

/**
 * Dial-wait bookkeeping, kept independent of any activity instance: timeouts, notice visibility,
 * status copy and the benchmark log line for a pending call invite.
 */
object DebugDialWait {
    /** How long a user-requested wait stands; automatic re-checks get a shorter window. */
    const val WAIT_MS = 10_000L
    const val AUTO_REFRESH_MS = 3_000L

    /** Wait window for a re-check: short when automatic, the full wait when user-driven. */
    fun refreshTimeoutMs(auto: Boolean) = if (auto) AUTO_REFRESH_MS else WAIT_MS

    /** The "still looking" notice is visible only for a while after it was shown. */
    const val NOTICE_MS = 20_000L

    /**
     * A shown time later than now gives a negative difference and hides the notice. Example: shown
     * at 1 000 ms, it is visible through 20 999 ms and hidden from 21 000 ms.
     */
    fun noticeVisible(shownAtMs: Long, nowMs: Long): Boolean =
        nowMs - shownAtMs in 0 until NOTICE_MS

    fun lookingStatus(name: String): String = "Looking for $name…"

    /**
     * The status line shown when a wait expires. When the scanner has failed recently, the line
     * says so instead of claiming the peer is out of reach.
     */
    fun notFoundStatus(name: String, scannerFailureCode: Int?): String =
        if (scannerFailureCode != null) {
            "$name was not found nearby: this phone's Bluetooth scanner is unavailable " +
                "(${ScanFailurePolicy.name(scannerFailureCode)}). Try again in a moment."
        } else {
            "$name is no longer reachable: their phone stopped offering calls (not heard in 10 s). " +
                "They may be in another call or have closed the app. " +
                "Try again when they appear in the list."
        }

    /**
     * The `wait_expired` reason plus its detail extras. The reason names the cause:
     * `peer_not_seen` when the scanner was fine, `scanner_unavailable` when it had failed, in
     * which case the details also carry the scan-failure code and name.
     */
    fun expiryReason(scannerFailureCode: Int?): String =
        if (scannerFailureCode != null) "scanner_unavailable" else "peer_not_seen"

    /**
     * The values here are never null. waitedMs is always present and always first.
     */
    fun expiryDetails(scannerFailureCode: Int?, waitedMs: Long): Array<Pair<String, Any>> =
        if (scannerFailureCode != null) {
            arrayOf(
                "waitedMs" to waitedMs,
                "lastScanFailureCode" to scannerFailureCode,
                "scanFailureName" to ScanFailurePolicy.name(scannerFailureCode),
            )
        } else {
            arrayOf("waitedMs" to waitedMs)
        }

    fun line(event: String, node: String, vararg details: Pair<String, Any?>): String =
        buildString {
            append("BENCHMARK call_invite: ")
            append(event)
            append(" | node=")
            append(node)
            // Each extra becomes " | key=value", in the order given. A null value prints as
            // "null".
            details.forEach { (key, value) -> append(" | ").append(key).append('=').append(value) }
        }

    /**
     * One pending call-invite operation. [contact] marks a wait opened for a saved contact, which
     * also matches when the recognised contact prefix equals this wait's prefix.
     *
     * [waitMs] is how long this wait stands.
     */
    data class Pending(
        val prefix: String,
        val callType: CallType,
        val messageSync: Boolean,
        val startedAtMs: Long,
        val waitMs: Long = 10_000,
        val displayName: String? = null,
        val contact: Boolean = false,
    ) {
        /**
         * Prefixes compare without regard to case.
         */
        fun matches(key: String) = key.equals(prefix, ignoreCase = true)

        /**
         * The recognised contact prefix is only consulted for contact waits. A null prefix never
         * matches.
         */
        fun matchesPerson(key: String, recognisedContactPrefix: String?): Boolean =
            matches(key) || (contact && recognisedContactPrefix?.equals(prefix, ignoreCase = true) == true)

        /**
         * A wait is already expired at exactly waitMs. Example: started at 5 000 with a 10 000 ms
         * wait, it expires at 15 000.
         */
        fun expired(nowMs: Long) = nowMs - startedAtMs >= waitMs

        /**
         * Clamped so a wait that has already expired reports 0 rather than a negative time.
         */
        fun remainingMs(nowMs: Long) = (startedAtMs + waitMs - nowMs).coerceAtLeast(0)

        /**
         * Clamped so a clock reading before the start reports 0.
         */
        fun waitedMs(nowMs: Long) = (nowMs - startedAtMs).coerceAtLeast(0)
    }
}
