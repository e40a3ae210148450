/*
 * Backs WifiEnv with live services: scheduler, ledger, facts and links come from WifiRadio, the
 * direct bearer from DirectBearerFactory, logs from WifiLog and binding from RealBinder. The power
 * lookup behind screenOn works only after attach has stored a Context.
 */
package com.example.bluetoothtest

import android.content.Context
import android.os.PowerManager
import java.security.SecureRandom

/**
 * The production bindings: the real radio, its scheduler and ledger, and the Wi-Fi Direct
 * bearer where available.
 */
object RealWifiEnv : WifiEnv {

    override val scheduler: WifiScheduler get() = WifiRadio.scheduler
    override val ledger: WifiLedger get() = WifiRadio.ledger
    override fun facts(): WifiFacts = WifiRadio.facts()
    override fun newLink(generation: Long, events: AwareLinkEvents): AwareLink = WifiRadio.newLink(generation, events)

    /**
     * AWARE is always supported; DIRECT only when the factory reports it available.
     */
    override fun supportsBearer(bearer: WifiBearer): Boolean = bearer == WifiBearer.AWARE ||
        bearer == WifiBearer.DIRECT && DirectBearerFactory.available()

    /**
     * Only DIRECT gets a driver, built with freshly read facts; any other bearer yields null.
     */
    override fun newBearerDriver(bearer: WifiBearer, generation: Long, ownerId: String, events: BearerEvents): BearerDriver? =
        if (bearer == WifiBearer.DIRECT) DirectBearerFactory.create(generation, events, facts()) else null
    private val randomSource: SecureRandom = SecureRandom()

    @Volatile private var appContext: Context? = null
    @Volatile private var powerManager: PowerManager? = null

    /**
     * The screen counts as on when no Context is attached, the lookup fails, or isInteractive
     * throws.
     */
    override fun screenOn(): Boolean = try {
        powerManager()?.isInteractive ?: true
    } catch (e: Exception) {
        true
    }

    // cached after the first successful lookup
    private fun powerManager(): PowerManager? {
        // A failed lookup is not cached, so later calls try again.
        powerManager?.let { return it }
        return appContext?.let { runCatching { it.getSystemService(Context.POWER_SERVICE) as? PowerManager }.getOrNull() }
            ?.also { powerManager = it }
    }

    override fun decide(facts: WifiFacts): WifiEligibility.Decision = super.decide(facts)
    override fun random(): SecureRandom = randomSource
    override fun binder(): WifiBinder = RealBinder

    override fun log(body: String) = WifiLog.emit(body)

    /** Keeps the application context for later system-service lookups. */
    fun attach(app: Context) { appContext = app.applicationContext }
}
