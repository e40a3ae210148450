package com.example.bluetoothtest

/**
 * Wiring for the GATT pool-exhaustion spiral: the shared [PoolBackoff]
 * instance, the runtime [PoolExhaustionPolicy] card each step is reported to,
 * the connect-start hold hook, success clearing, and logging.
 *
 * Failure paths never throw toward Bluetooth: a masked failure here costs one
 * backoff step, not a callback.
 */
object GattPoolBackoff {
    /** The shared backoff state. */
    @Volatile
    var shared: PoolBackoff = PoolBackoff()

    /** The card that is notified of failures and successes and decides on restart guidance. */
    @Volatile
    var policy: PoolExhaustionPolicy = PoolExhaustionPolicy.shared

    /**
     * Whether the scanner pool is failing: set by a scanner failure, cleared by a
     * scanner success. In-memory only.
     */
    @Volatile
    var scannerFailing = false
        /**
         * Only recordFailure, recordSuccess and resetForTest change this flag.
         */
        private set

    /** Called when the scanner failure state changes, so a running scan can reevaluate. */
    @Volatile
    var onScannerChanged: (() -> Unit)? = null

    /**
     * True for a status code carrying pool/budget-exhaustion evidence.
     * Exact codes, not a substring rule: a bare contains("128") would also
     * match values such as 1281.
     */
    fun isPoolStatus(status: Int?): Boolean = status == 0x101 || status == 128

    /**
     * A pool/budget-exhaustion failure at a real dispatch site. Scanner
     * failures also mark the scanner failing state. When the shared backoff
     * counts a step, the card is notified, the step is logged, restart
     * guidance is logged when due, and scanner listeners are told.
     */
    fun recordFailure(
        source: PoolSource,
        code: Int?,
        owner: String,
    ): PoolBackoff.Step? {
        // Set before the backoff check, so the scanner is marked failing even when this failure
        // counts no step.
        if (source == PoolSource.SCANNER) scannerFailing = true
        val step = shared.onFailure(source, code) ?: return null
        // Read once, so the notification and the guidance check go to the same card even if policy
        // is swapped meanwhile.
        val card = policy
        card.onRegistrationFailure(source)
        GattResourceRegistry.logQuietly(
            stepLine(step, owner, GattResourceRegistry.shared.snapshot().registrations),
        )
        if (card.restartGuidanceDue()) {
            GattResourceRegistry.logQuietly(
                "BENCHMARK gatt_restart_guidance: Bluetooth may be stuck: connections to nearby" +
                    " phones keep failing. Turn Bluetooth off and on, or restart the phone.",
            )
        }
        // A throwing listener is swallowed, so the counted step is still returned.
        if (source == PoolSource.SCANNER) runCatching { onScannerChanged?.invoke() }
        return step
    }

    /**
     * Fold one central `connectGatt` setup failure by message evidence: pool
     * statuses credit the client source; anything else is not countable.
     */
    fun noteConnectFailure(
        message: String?,
        owner: String,
    ): PoolBackoff.Step? {
        val status = leSetupStatus(message)
        // A non-pool or unparsable status leaves backoff and the card untouched.
        return if (isPoolStatus(status)) recordFailure(PoolSource.CLIENT, status, owner) else null
    }

    /**
     * A dispatch or registration succeeded: clears the scanner failing state
     * for the scanner, clears the native-client wedge streak for the client,
     * and logs `event=recovered` when a failure cycle ended.
     */
    fun recordSuccess(source: PoolSource) {
        if (source == PoolSource.SCANNER) scannerFailing = false
        // A client success also ends any native-client wedge streak; that call never throws.
        if (source == PoolSource.CLIENT) GattNativeClientWedge.onCentralConnectSuccess()
        val ended = shared.onSuccess(source)
        // The card hears every success, including those that end no failure cycle.
        policy.onRegistrationSuccess(source)
        if (ended > 0) {
            GattResourceRegistry.logQuietly(
                "BENCHMARK gatt_pool_exhausted: source=${source.label} | event=recovered" +
                    " | failures=$ended",
            )
            if (source == PoolSource.SCANNER) {
                runCatching { onScannerChanged?.invoke() }
            }
        }
    }

    /**
     * The connect-start hold hook: true, with the skipped attempt noted, while
     * the pool backoff switch is on and the client countdown is live.
     */
    fun holdsClientConnect(): Boolean {
        if (!GattSwitches.poolBackoff) return false
        // Held only when the switch is on and the countdown is live. Only a held attempt is
        // counted as skipped.
        if (shared.holdRemainingMs(PoolSource.CLIENT) <= 0) return false
        shared.noteSkipped(PoolSource.CLIENT)
        return true
    }

    /** Remaining countdown (diagnostics/tests); 0 when not holding. */
    fun holdRemainingMs(source: PoolSource): Long = shared.holdRemainingMs(source)

    /**
     * Scan-start guard: the code of a scanner failure recent enough
     * ([SCANNER_RECENT_MS]) to still attribute, or null when there is none.
     */
    fun scannerFailureCode(): Int? {
        val code = shared.recentFailureCode(PoolSource.SCANNER, SCANNER_RECENT_MS) ?: return null
        // -1 carries no platform code; 2 is reported instead.
        return if (code == -1) 2 else code
    }

    /** Test-only: replace the backoff state and optionally the policy card. */
    fun resetForTest(
        backoff: PoolBackoff = PoolBackoff(),
        policy: PoolExhaustionPolicy = PoolExhaustionPolicy.shared,
    ) {
        shared = backoff
        this.policy = policy
        scannerFailing = false
    }

    /** One counted step as a BENCHMARK line. */
    fun stepLine(
        step: PoolBackoff.Step,
        owner: String,
        held: Int,
    ): String =
        "BENCHMARK gatt_pool_exhausted: source=${step.source.label} | event=backoff" +
            " | owner=$owner | failures=${step.failures} | backoffMs=${step.delayMs}" +
            " | code=${step.code ?: "none"} | skippedAttempts=${step.skipped}" +
            " | heldRegistrations=$held/30"

    /**
     * A scanner failure older than 60 000 ms is no longer reported by scannerFailureCode.
     */
    const val SCANNER_RECENT_MS = 60_000L
}
