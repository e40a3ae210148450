package com.example.bluetoothtest

import java.security.SecureRandom

/**
 * The host boundary the Wi-Fi code reaches the platform through: facts about the device, the
 * Wi-Fi Aware link, bearer drivers, the ledger, the scheduler, randomness and the log.
 */
interface WifiEnv {
    /** The current device facts. */
    fun facts(): WifiFacts

    fun binder(): WifiBinder

    /** The ledger persisting the transport switches. */
    val ledger: WifiLedger

    /** A new Wi-Fi Aware link for [generation]. */
    fun newLink(generation: Long, events: AwareLinkEvents): AwareLink?

    fun log(body: String)

    /** Whether [bearer] is supported on this host; only Aware by default. */
    fun supportsBearer(bearer: WifiBearer): Boolean = bearer == WifiBearer.AWARE

    /** Constructs a bearer driver, or null when none is available; none by default. */
    fun newBearerDriver(
        bearer: WifiBearer,
        generation: Long,
        ownerId: String,
        events: BearerEvents,
    ): BearerDriver? = null

    /**
     * Whether the device screen is currently on.
     */
    fun screenOn(): Boolean

    /** Eligibility decision for [facts]; defaults to [WifiEligibility.decide]. */
    fun decide(facts: WifiFacts): WifiEligibility.Decision = WifiEligibility.decide(facts)

    val scheduler: WifiScheduler

    /**
     * A SecureRandom, so the values are cryptographically strong.
     */
    fun random(): SecureRandom
}
