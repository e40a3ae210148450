package com.example.bluetoothtest

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock

/**
 * Builds the Wi-Fi Direct [BearerDriver]s on the shared radio thread and owns the one
 * process-wide [DirectQuarantine], so every driver and the startup sweep contain a stuck group
 * in the same place.
 */
object DirectBearerFactory {
    @Volatile
    private var appContext: Context? = null

    private val quarantineLock = Any()

    @Volatile
    private var shared: DirectQuarantine? = null

    /** Keeps the application context and reads this phone's Wi-Fi Direct name through it; called once at application start. */
    fun attach(app: Context) {
        val context = app.applicationContext
        appContext = context
        val name = DirectDeviceName(
            canRead = {
                available() && WifiPermissionPlan.required("wifi_direct", Build.VERSION.SDK_INT)
                    .all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            },
            openPort = { AndroidP2pPort(context, WifiRadio.looper) },
            scheduler = DirectSchedulerAdapter(WifiRadio.scheduler),
            clock = SystemClock::elapsedRealtime,
        )
        DirectNameSource.read = name::refresh
    }

    /**
     * Whether this host can run a Direct bearer at all: attached, API 29 or later (the group
     * config builder) and a device with Wi-Fi Direct. Switches and policy are the eligibility's.
     */
    fun available(): Boolean {
        val context = appContext ?: return false
        if (Build.VERSION.SDK_INT < 29) return false
        return runCatching { context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT) }
            .getOrDefault(false)
    }

    /** A driver for attempt [generation], or null when none can be built here. */
    fun create(generation: Long, events: BearerEvents, facts: WifiFacts): BearerDriver? {
        val context = appContext ?: return null
        if (!available()) return null
        return DirectBearerDriver(
            generation = generation,
            events = events,
            p2p = AndroidP2pPort(context, WifiRadio.looper),
            record = directGroupRecord(context),
            ledger = WifiRadio.ledger,
            scheduler = DirectSchedulerAdapter(WifiRadio.scheduler),
            // The attempt checks that its events arrive on the Wi-Fi thread.
            post = { block -> WifiRadio.scheduler.post(block) },
            clock = SystemClock::elapsedRealtime,
            pauseDiscovery = WifiRadio::pauseDiscoveryLease,
            staFrequencyMhz = { WifiCoexistence.connectedFrequencyMhz(context) },
            allow24Ghz = facts.debugAllow24Ghz,
            enabled = { WifiRadio.switchSource.read().let { it.carrier && it.direct } },
            register = WifiRadio::registerShutdown,
            unregister = WifiRadio::unregisterShutdown,
            quarantine = quarantine(),
        )
    }

    /** The process-wide quarantine, made on first use; needs [attach] first. */
    fun quarantine(): DirectQuarantine {
        shared?.let { return it }
        val context = checkNotNull(appContext) { "DirectBearerFactory not attached" }
        return synchronized(quarantineLock) {
            shared ?: DirectQuarantine(
                openPort = { AndroidP2pPort(context, WifiRadio.looper) },
                record = directGroupRecord(context),
                ledger = WifiRadio.ledger,
                scheduler = DirectSchedulerAdapter(WifiRadio.scheduler),
                notice = DirectQuarantineNotice::set,
                log = WifiLog::emit,
            ).also { shared = it }
        }
    }
}
