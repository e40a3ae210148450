/*
 * Keeps one process-wide background HandlerThread and runs Wi-Fi Aware attach and release, NDP
 * reservation accounting, discovery pausing and teardown through it. attach() must run first to
 * store the application context and build the platform and facts readers; until then manager
 * lookups return null and facts() falls back to fixed unavailable facts. Aware holds are handed to
 * the attach coordinator on the wifi thread, and RealAttachPort checks the feature, Wi-Fi,
 * permission and availability before calling the platform attach, then feeds its callbacks and
 * state broadcasts back to the coordinator. Live links and registered closeables sit in concurrent
 * sets so shutdownAll can close them on the wifi thread before the session and ledger claims are
 * released.
 */
package com.example.bluetoothtest

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.Closeable
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal object WifiRadio {
    const val THREAD_NAME = "meshlive-wifi"

    /**
     * Guards only the one-time creation of the handler thread in getHandler.
     */
    private val startLock = Any()

    /**
     * Null until the first getHandler call; isWifiThread and shutdownAll read null as "thread
     * never started" and do not start it.
     */
    @Volatile private var handlerRef: Handler? = null
    @Volatile private var appContext: Context? = null
    @Volatile private var platformReader: AndroidWifiPlatformReader? = null
    @Volatile private var factsReader: WifiFactsReader? = null
    /**
     * Hold ids start at 1 and rise by one per acquireAware call, so every hold in this process
     * gets a distinct id.
     */
    private val holdIds = AtomicLong(0)

    val ledger = WifiLedger(SystemClock::elapsedRealtime)

    /**
     * Concurrent sets because links and closeables are added and removed from caller threads while
     * shutdownAll iterates them on the wifi thread.
     */
    private val liveLinks: MutableSet<AwareLink> =
        Collections.newSetFromMap(ConcurrentHashMap<AwareLink, Boolean>())

    private val shutdownCloseables: MutableSet<Closeable> =
        Collections.newSetFromMap(ConcurrentHashMap<Closeable, Boolean>())

    @Volatile var switchSource: WifiSwitchSource = DefaultWifiSwitches

    /**
     * appContext is overwritten on every call, but the readers are built only on the first call
     * that finds platformReader null.
     */
    fun attach(app: Context) {
        appContext = app.applicationContext
        if (platformReader == null) {
            val reader = AndroidWifiPlatformReader(app.applicationContext)
            platformReader = reader
            factsReader = WifiFactsReader(
                reader,
                ledger,
                object : WifiSwitchSource {
                    // Forwards on every read, so replacing switchSource after attach still reaches
                    // the facts reader.
                    override fun read(): WifiSwitches = switchSource.read()
                },
                DeviceWifiPolicyView,
                ::awareHeld,
                ::activeCount,
                SystemClock::elapsedRealtime
            )
        }
    }

    /**
     * Double-checked creation: the volatile fast path skips the lock once a handler exists, and
     * the second check inside the lock stops two racing first callers from each starting a thread.
     */
    fun getHandler(): Handler {
        val existing = handlerRef
        if (existing != null) return existing
        return synchronized(startLock) {
            val again = handlerRef
            if (again != null) {
                again
            } else {
                val thread = HandlerThread(THREAD_NAME)
                thread.start()
                Handler(thread.looper).also { handlerRef = it }
            }
        }
    }

    fun getLooper(): Looper = getHandler().looper

    // Kotlin callers read these as properties; the JVM names keep them apart from the functions.
    val handler: Handler @JvmName("handler") get() = getHandler()
    val looper: Looper @JvmName("looper") get() = getLooper()

    /**
     * The hold is returned at once while the coordinator sees it inline or via the handler queue.
     * Because that queue is FIFO, a releaseAware posted later from the same thread runs after this
     * acquire.
     */
    fun acquireAware(owner: String, holder: AwareHolder<WifiAwareSession>): AwareHold {
        val hold = AwareHold(holdIds.incrementAndGet(), owner)
        if (scheduler.isWifiThread()) coordinator.acquire(hold, holder)
        else getHandler().post { coordinator.acquire(hold, holder) }
        return hold
    }

    fun releaseAware(hold: AwareHold) {
        if (scheduler.isWifiThread()) coordinator.release(hold)
        else getHandler().post { coordinator.release(hold) }
    }

    private fun runOnWifi(block: () -> Unit) {
        if (scheduler.isWifiThread()) block() else getHandler().post(block)
    }

    /**
     * The link is counted by activeCount and closed by shutdownAll until linkClosed removes it
     * from the set.
     */
    fun newLink(generation: Long, events: AwareLinkEvents): AwareLink =
        AwareDataPath(generation, events).also { link ->
            liveLinks.add(link)
        }

    internal fun linkClosed(link: AwareLink) {
        liveLinks.remove(link)
    }

    fun awareHeld(): Boolean = coordinator.heldOrAttaching

    fun activeCount(): Int = liveLinks.size

    /**
     * Zero while the carrier switch is off or before attach has built the facts reader.
     */
    fun freeNdp(): Int {
        if (!switchSource.read().carrier) return 0
        return factsReader?.freeNdp() ?: 0
    }

    fun ndpCapacity(): Int = WifiFactsReader.reserveCapacity(ledger, freeNdp())

    /**
     * Capacity is recomputed from the current free NDP count on each call instead of being cached.
     */
    fun reserveNdp(owner: String): Boolean = ledger.reserveNdp(owner, ndpCapacity())

    fun releaseNdp(owner: String) {
        ledger.releaseNdp(owner)
    }

    fun reserveUntrustedNdp(owner: String, preempt: () -> Unit): Boolean =
        ledger.reserveUntrustedNdp(owner, ndpCapacity(), preempt)

    fun trustNdp(owner: String) {
        ledger.trustNdp(owner)
    }

    internal fun context(): Context? = appContext

    internal fun awareManager(): WifiAwareManager? =
        runCatching { appContext?.getSystemService(WifiAwareManager::class.java) }.getOrNull()

    internal fun connectivityManager(): ConnectivityManager? =
        runCatching { appContext?.getSystemService(ConnectivityManager::class.java) }.getOrNull()

    fun characteristics(): AwareCapsSummary? {
        if (!switchSource.read().carrier) return null
        return runCatching { platformReader?.characteristics() }.getOrNull()
    }

    /**
     * The ledger key joins owner and reason with an underscore, so owner "peer" and reason
     * "timeout" give "peer_timeout". The returned pause flag comes from the ledger and is also
     * logged.
     */
    fun noteLocalFault(owner: String, reason: String): Boolean {
        val paused = ledger.recordLocalFault("${owner}_$reason")
        WifiLog.emit(
            WifiLog.upgrade(
                "fault",
                "owner" to owner,
                "kind" to reason,
                "paused" to paused
            )
        )
        return paused
    }

    fun registerDiscoveryPauser(pauser: DiscoveryPauser) {
        pauseGate.register(pauser)
    }

    fun unregisterDiscoveryPauser(pauser: DiscoveryPauser) {
        pauseGate.unregister(pauser)
    }

    fun pauseDiscoveryLease(owner: String): DiscoveryPauseLease = pauseGate.pause(owner)

    fun discoveryPaused(): Boolean = pauseGate.paused

    fun registerShutdown(closeable: Closeable) {
        shutdownCloseables.add(closeable)
    }

    fun unregisterShutdown(closeable: Closeable) {
        shutdownCloseables.remove(closeable)
    }

    /**
     * Does nothing if the wifi thread was never started. Otherwise, in order: clear the pause
     * gate, close and drop closeables, close links, shut down the coordinator, release ledger
     * claims, then log. Snapshots with toList are taken because a close can change the set during
     * iteration, and runCatching keeps one failing close from skipping the rest.
     */
    fun shutdownAll(reason: String) {
        if (handlerRef == null) return
        runOnWifi {
            pauseGate.clear()
            shutdownCloseables.toList().forEach { runCatching { it.close() } }
            shutdownCloseables.clear()
            liveLinks.toList().forEach { link -> runCatching { link.close(reason) } }
            coordinator.shutdown()
            ledger.releaseAllClaims()
            WifiLog.emit(WifiLog.upgrade("release", "scope" to "all", "reason" to reason))
        }
    }

    /**
     * Each count is what is still held. Session and direct group are reported as 0 or 1, and the
     * middle two are totals across live links and open sockets.
     */
    fun residue(): WifiResidue = WifiResidue(
        if (coordinator.heldOrAttaching) 1 else 0,
        liveLinks.sumOf { it.registeredNetworkCallbacks },
        AwareSockets.openCount(),
        if (ledger.directGroupActive) 1 else 0
    )

    @Throws(NoSuchAlgorithmException::class)
    fun logHash(value: String): String = WifiLog.hash(value)

    /**
     * Debug adjustments apply to both real and fallback facts.
     */
    fun facts(): WifiFacts {
        val real = factsReader?.read() ?: unavailableFacts()
        return WifiDebugArms.adjust(real)
    }

    fun decide(): WifiEligibility.Decision = WifiEligibility.decide(facts())

    /**
     * Object properties initialise top to bottom, so ledger is built before this coordinator and
     * scheduler before pauseGate below.
     */
    private val coordinator: AwareAttachCoordinator<WifiAwareSession> =
        AwareAttachCoordinator(RealAttachPort, ledger, SystemClock::elapsedRealtime)

    val scheduler: WifiScheduler = object : WifiScheduler {
        override fun post(block: () -> Unit) { getHandler().post { block() } }
        override fun postDelayed(tag: Any, delayMs: Long, block: () -> Unit) {
            // The tag is the message token, so cancel(tag) drops every pending block posted with
            // it. The due time is on the uptime clock, e.g. 500 ms at uptime 10000 runs at 10500.
            // That clock stops in deep sleep, unlike nowMs.
            getHandler().postAtTime({ block() }, tag, SystemClock.uptimeMillis() + delayMs)
        }
        override fun cancel(tag: Any) { getHandler().removeCallbacksAndMessages(tag) }
        override fun nowMs(): Long = SystemClock.elapsedRealtime()
        // Compares loopers without calling getHandler, so asking never starts the thread.
        override fun isWifiThread(): Boolean {
            val h = handlerRef ?: return false
            return Looper.myLooper() === h.looper
        }
    }

    private val pauseGate = DiscoveryPauseGate(scheduler, WifiLog::emit)

    // Bridges the attach coordinator to the platform Wi-Fi Aware service.
    private object RealAttachPort : AwareAttachPort<WifiAwareSession> {
        // Returns the first failing check, in the order feature and manager, Wi-Fi enabled,
        // permission, availability; null means the attach may proceed.
        override fun precheck(): AttachFailure? {
            return try {
                val ctx = appContext ?: return AttachFailure.NO_MANAGER
                if (!ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)) {
                    return AttachFailure.NO_MANAGER
                }
                val manager = ctx.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager ?: return AttachFailure.NO_MANAGER
                val wifi = ctx.getSystemService(WifiManager::class.java)
                if (wifi == null || !wifi.isWifiEnabled) return AttachFailure.WIFI_OFF
                // From API 33 the nearby-devices permission suffices; earlier levels need fine
                // location and location services switched on.
                val permitted = if (Build.VERSION.SDK_INT >= 33) {
                    ContextCompat.checkSelfPermission(
                        ctx,
                        Manifest.permission.NEARBY_WIFI_DEVICES
                    ) == PackageManager.PERMISSION_GRANTED
                } else {
                    ContextCompat.checkSelfPermission(
                        ctx,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED &&
                        ctx.getSystemService(LocationManager::class.java)
                            ?.isLocationEnabled == true
                }
                if (!permitted) return AttachFailure.NO_PERMISSION
                if (!manager.isAvailable) {
                    return AttachFailure.UNAVAILABLE
                }
                null
            } catch (e: SecurityException) {
                AttachFailure.NO_PERMISSION
            } catch (e: RuntimeException) {
                AttachFailure.UNAVAILABLE
            }
        }

        // Null means unknown: below API 31, no manager, or the query threw.
        override fun deviceAttachedByAnyone(): Boolean? =
            runCatching {
                if (Build.VERSION.SDK_INT < 31) return@runCatching null
                val manager = appContext?.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager ?: return@runCatching null
                Api31.deviceAttached(manager)
            }.getOrNull()

        // Throws when no manager exists. Callbacks run on the wifi handler, and each passes this
        // attempt's token to the coordinator.
        override fun startAttach(token: Long) {
            val mgr = appContext?.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager ?: throw RuntimeException("no Wi-Fi Aware manager")
            mgr.attach(object : AttachCallback() {
                override fun onAttached(session: WifiAwareSession) {
                    coordinator.onAttached(token, session)
                }

                override fun onAttachFailed() {
                    coordinator.onAttachFailed(token, AttachFailure.ATTACH_REFUSED)
                }

                override fun onAwareSessionTerminated() {
                    coordinator.onSessionTerminated(token)
                }
            }, getHandler())
        }

        override fun closeSession(session: WifiAwareSession) {
            runCatching { session.close() }
        }

        // Any state-change broadcast is reported as unavailable without reading the intent.
        private val awareStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                coordinator.onAwareUnavailable(AwareDownReason.UNAVAILABLE)
            }
        }

        // Set only after registration succeeds, so a failed register is retried on the next call.
        // Unregister clears the flag first, so a throwing unregister is not repeated.
        private var awareReceiverRegistered = false
        private var wifiReceiverRegistered = false

        override fun registerReceivers() {
            val ctx = appContext ?: return
            if (!awareReceiverRegistered) {
                runCatching {
                    ContextCompat.registerReceiver(
                        ctx,
                        awareStateReceiver,
                        IntentFilter(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED),
                        null,
                        getHandler(),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                    awareReceiverRegistered = true
                }
            }
            if (!wifiReceiverRegistered) {
                runCatching {
                    ContextCompat.registerReceiver(
                        ctx,
                        wifiStateReceiver,
                        IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION),
                        null,
                        getHandler(),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                    wifiReceiverRegistered = true
                }
            }
        }

        override fun unregisterReceivers() {
            val ctx = appContext ?: return
            if (awareReceiverRegistered) {
                awareReceiverRegistered = false
                runCatching { ctx.unregisterReceiver(awareStateReceiver) }
            }
            if (wifiReceiverRegistered) {
                wifiReceiverRegistered = false
                runCatching { ctx.unregisterReceiver(wifiStateReceiver) }
            }
        }

        private val wifiStateReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // A null intent gives null and a missing extra gives WIFI_STATE_UNKNOWN;
                    // neither reports Wi-Fi off.
                    val state = intent?.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN
                    )
                    if (state == WifiManager.WIFI_STATE_DISABLED ||
                        state == WifiManager.WIFI_STATE_DISABLING
                    ) {
                        coordinator.onAwareUnavailable(AwareDownReason.WIFI_OFF)
                    }
                }
            }

        override fun post(block: () -> Unit) { getHandler().post { block() } }

        // Goes through the shared scheduler, so a tag posted here can be cancelled by either
        // cancel.
        override fun postDelayed(tag: Any, delayMs: Long, block: () -> Unit) {
            scheduler.postDelayed(tag, delayMs, block)
        }

        override fun cancel(tag: Any) { scheduler.cancel(tag) }

        override fun log(line: String) { WifiLog.emit(line) }
    }

    /**
     * Holds the API 31 property read; deviceAttachedByAnyone checks SDK_INT before calling it.
     */
    private object Api31 {
        fun deviceAttached(manager: WifiAwareManager): Boolean = manager.isDeviceAttached
    }

    // Conservative facts used before attach() has provided a platform reader.
    private fun unavailableFacts(): WifiFacts = WifiFacts(
        Build.VERSION.SDK_INT,
        false,
        false,
        false,
        null,
        false,
        false,
        false,
        null,
        false,
        false,
        false,
        switchSource.read(),
        100,
        false,
        false,
        0,
        false,
        false,
        ledger.pauseUntilMs,
        SystemClock.elapsedRealtime(),
        ledger.directGroupActive,
        false,
        0
    )
}
