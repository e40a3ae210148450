package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import java.io.Closeable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Advertises the stream's title in a second, legacy advertising set. The primary data
 * carries the service UUID; the scan response carries one page from [TitlePageCodec] at
 * a time, switched every [PAGE_MS].
 *
 * The set starts only when the device policy and the shared budget allow it and the
 * probe finds at least [MIN_FREE_SETS] free advertising sets.
 */
class TitleAdvertiser(
    private val adapter: BluetoothAdapter,
    private val pages: List<ByteArray>,
    /**
     * Restart the set (a new advertising MAC) at every rotating-discovery boundary.
     */
    private val selfRotate: Boolean,
) : Closeable {
    /**
     * Builds the pages from [routeToken] and [title] with [TitlePageCodec].
     */
    constructor(
        adapter: BluetoothAdapter,
        routeToken: Int,
        title: String,
        selfRotate: Boolean = RotatingDiscoveryFeature.enabled,
    ) : this(adapter, TitlePageCodec.pages(routeToken, title), selfRotate)

    /**
     * Page rotation is posted here, so rotate and its scan-response updates run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val closed = AtomicBoolean(false)

    /**
     * Decides whether an unexpected stop of the set is restarted; restarts run on a
     * worker thread, never in the callback.
     */
    private val watchdog = AdvertisingWatchdog()

    /** Set once the set has been given up for the budget. */
    private val yielded = AtomicBoolean(false)

    /**
     * Callback of one advertising set. [stopRequested] marks a stop we asked for
     * (yield, restart, shutdown), [deadByStack] a stop reported by the stack.
     */
    private inner class PageSetCallback : AdvertisingSetCallback() {
        @Volatile var deadByStack = false
        @Volatile var stopRequested = false
        val started = CountDownLatch(1)
        // -1 means no start result has arrived yet; restartBody relies on this to tell a timeout
        // from a refusal.
        @Volatile var status = -1
        override fun onAdvertisingSetStarted(set: AdvertisingSet?, txPower: Int, status: Int) {
            this.status = status
            // Only the current callback publishes its set, so a late start from a replaced
            // callback cannot overwrite the live one.
            if (this == callback) this@TitleAdvertiser.set = set
            started.countDown()
        }
        override fun onAdvertisingSetStopped(set: AdvertisingSet?) {
            // Marked before anything else so a later stopSet on this callback does not note a stop
            // that will never be reported.
            deadByStack = true
            budget.noteStopped(this)
            if (stopRequested || closed.get() || yielded.get()) return
            // Stops from a replaced callback, or from a set that never started, must not trigger
            // the watchdog.
            if (this != callback || status != AdvertisingSetCallback.ADVERTISE_SUCCESS) return
            this@TitleAdvertiser.set = null
            onUnexpectedStop()
        }
    }

    @Volatile
    private var set: AdvertisingSet? = null
    @Volatile
    private var callback = PageSetCallback()

    /** The shared budget this set lives inside. */
    private val budget get() = AdvertisingBudget.shared

    /** Released on close, on a self-stop, or when yielding to the stream's own set. */
    private fun stopSet(target: PageSetCallback) {
        // Set before the stop call so the resulting stopped callback is treated as requested, not
        // as a crash.
        target.stopRequested = true
        budget.release(target)
        // A pending stop is noted only for a set that started and the stack has not already
        // stopped.
        if (target.status == AdvertisingSetCallback.ADVERTISE_SUCCESS && !target.deadByStack) {
            budget.noteStopRequested(target)
        }
        // A throw from the stack is swallowed so close, yield and restart always finish.
        runCatching { adapter.bluetoothLeAdvertiser?.stopAdvertisingSet(target) }
    }

    /**
     * Gives up the set when the budget needs the slot for the stream's own
     * advertisement. Stops, never restarts. Idempotent.
     */
    fun yieldForBudget() {
        if (!yielded.compareAndSet(false, true)) return

        // Drops the pending rotate so no page is pushed to a stopped set.
        handler.removeCallbacksAndMessages(null)
        set = null
        stopSet(callback)
        Log.i("BluetoothVideo", "BENCHMARK peer_labels title_pages: yielded to the stream's own advertisement")
    }

    private fun onUnexpectedStop() {
        when (val decision = watchdog.onUnexpectedStop()) {
            is AdvertisingWatchdog.Decision.Restart -> {
                Log.i(
                    "BluetoothVideo",
                    "BENCHMARK adv_watchdog: label=title_pages | event=restart_planned | " +
                        "delayMs=${decision.delayMs} | enabled=${AdvertisingPolicy.watchdogOn()}",
                )
                // The planned restart is logged even with the watchdog off; only the restart
                // itself is gated.
                if (AdvertisingPolicy.watchdogOn()) recover(decision)
            }
            is AdvertisingWatchdog.Decision.GiveUp ->
                Log.i(
                    "BluetoothVideo",
                    "BENCHMARK adv_watchdog: label=title_pages | event=give_up | reason=${decision.reason}",
                )
        }
    }

    /** The one restart path. Worker thread, backed-off, capped, re-armable. */
    private fun recover(first: AdvertisingWatchdog.Decision.Restart) {
        // Shared with restartOnNewSet: one restart thread at a time, and a second request is
        // dropped, not queued.
        if (!restarting.compareAndSet(false, true)) return
        Thread {
            try {
                var decision: AdvertisingWatchdog.Decision = first
                while (!closed.get() && !yielded.get()) {
                    // A GiveUp decision ends the retries.
                    val r = decision as? AdvertisingWatchdog.Decision.Restart ?: break
                    runCatching { Thread.sleep(r.delayMs) }
                    if (closed.get() || yielded.get()) return@Thread
                    // True covers both success and a budget skip, where retrying cannot help.
                    if (restartBody(0)) return@Thread // true means: stop retrying
                    decision = watchdog.onRestartFailed()
                }
            } finally {
                // Cleared in finally so a later stop or boundary can start a new restart.
                restarting.set(false)
            }
        }.apply { name = "TitlePageWatchdog" }.start()
    }

    /** Rides rotating-discovery's boundaries. See [selfRotate]. */
    private val boundaryListener: (Long) -> Unit = { restartOnNewSet() }

    private fun restartOnNewSet() {
        if (closed.get() || yielded.get()) return
        if (!restarting.compareAndSet(false, true)) return
        Thread {
            try {
                // Waits the boundary silence between stopping the old set and starting the new
                // one.
                restartBody(RotatingDiscovery.boundarySilenceMs())
            } finally {
                restarting.set(false)
            }
        }.apply { name = "TitlePageIdRotation" }.start()
    }

    /**
     * Swap to a fresh advertising set (a new advertiser MAC). Runs on a worker thread,
     * NEVER in the OS binder callback.
     * @return true when the caller should stop retrying.
     */
    private fun restartBody(silenceMs: Long): Boolean {
        val old = callback
        set = null
        // The old set is stopped first so its slot is free before the new request.
        stopSet(old)
        if (silenceMs > 0) runCatching { Thread.sleep(silenceMs) }
        if (closed.get() || yielded.get()) return false
        if (AdvertisingPolicy.budgetOn()) {
            budget.skipReason(AdvertisingSetRole.TITLE)?.let {
                Log.i("BluetoothVideo", "BENCHMARK peer_labels title_pages: restart skipped ($it)")
                // A budget skip will not clear on retry, so the caller stops.
                return true
            }
        }
        if (AdvertisingPolicy.stopSettleOn()) budget.awaitPendingStops()

        // The fresh callback becomes current before the request, so its start publishes the set
        // and stops of the old one are ignored.
        val fresh = PageSetCallback().also { callback = it }
        val advertiser = adapter.bluetoothLeAdvertiser ?: return false
        // Captured before the request so a refusal is recorded against the count that was live
        // when it was asked.
        val ownedBefore = budget.owned()
        EncoderBenchGuard.check("TitleAdvertiser.page")
        // A simulated refusal skips the stack and looks like a too-many-advertisers start result.
        val refusal = if (AdvertisingPolicy.budgetOn() && budget.simulatedRefusal()) {
            fresh.status = AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS
            fresh.started.countDown()
            null
        } else {
            requestSet(
                advertiser,
                scanResponse(pages[pageIndex % pages.size]),
                fresh,
            )
        }
        when (refusal) {
            null -> Unit
            else -> {
                if (BuildConfig.DEBUG) {
                    Log.i(
                        "BluetoothVideo",
                        "BENCHMARK rotid_restart: role=title_pages | ok=false | ${AdvertisingStart.describe(refusal)}",
                    )
                }
                return false
            }
        }
        val okStart = fresh.started.await(5, TimeUnit.SECONDS) &&
            fresh.status == AdvertisingSetCallback.ADVERTISE_SUCCESS
        if (okStart) {
            budget.acquire(fresh, AdvertisingSetRole.TITLE) { yieldForBudget() }
        } else if (fresh.status != -1) {
            budget.noteRefused(AdvertisingSetRole.TITLE, fresh.status, ownedBefore, Build.VERSION.SDK_INT)
        }
        // Close or yield racing this restart may have stopped only the previous callback; the
        // fresh set is stopped too.
        if (closed.get() || yielded.get()) {
            stopSet(fresh)
        }
        if (BuildConfig.DEBUG) {
            Log.i("BluetoothVideo", "BENCHMARK rotid_restart: role=title_pages | ok=$okStart")
        }
        return okStart
    }

    private val restarting = AtomicBoolean(false)

    /** Index of the page currently in the scan response. */
    private var pageIndex = 0

    /**
     * @return the advertise status ([AdvertisingSetCallback.ADVERTISE_SUCCESS] on
     * success), or null when this is unavailable, declined, refused, or timed out.
     */
    fun start(timeoutSeconds: Long = 5): Int? {
        val advertiser = adapter.bluetoothLeAdvertiser ?: return null
        // The policy decision: device policy first, then the shared budget's verdict.
        val budgetSkip = if (AdvertisingPolicy.budgetOn()) {
            budget.skipReason(AdvertisingSetRole.TITLE)
        } else {
            null
        }
        // freeSets is null here because the probe is checked separately below.
        when (val decision = TitleAdvertisingDecision.decide(PeerLabelPolicy.titleSetAllowed(), null, budgetSkip = budgetSkip)) {
            is TitleAdvertisingDecision.Outcome.Skip -> {
                Log.i("BluetoothVideo", "BENCHMARK peer_labels title_pages: skipped (${decision.reason})")
                return null
            }
            TitleAdvertisingDecision.Outcome.Start -> Unit
        }

        // Without a cached probe result, probe now; a failed probe counts as no free sets.
        val probed = AdvertisingSetProbe.lastFree
            ?: runCatching { AdvertisingSetProbe.run(adapter) }.getOrDefault(0)
        if (probed < MIN_FREE_SETS) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK peer_labels title_pages: skipped " +
                    "(probe found $probed free advertising sets, need $MIN_FREE_SETS)",
            )
            return null
        }
        // Lets sets still stopping free their slots before this request is counted against them.
        if (AdvertisingPolicy.stopSettleOn()) budget.awaitPendingStops()
        val ownedBefore = budget.owned()
        EncoderBenchGuard.check("TitleAdvertiser.start")
        val refusal = if (AdvertisingPolicy.budgetOn() && budget.simulatedRefusal()) {
            callback.status = AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS
            callback.started.countDown()
            null
        } else {
            requestSet(advertiser, scanResponse(pages[0]), callback)
        }
        if (refusal != null) {
            Log.w(
                "BluetoothVideo",
                "BENCHMARK peer_labels title_pages: start failed (${AdvertisingStart.describe(refusal)})",
            )
            return null
        }
        // On timeout the set is stopped as requested, so a start that arrives later does not stay
        // up.
        if (!callback.started.await(timeoutSeconds, TimeUnit.SECONDS)) {
            close()
            Log.w("BluetoothVideo", "BENCHMARK peer_labels title_pages: start timeout")
            return null
        }

        val status = callback.status
        Log.i(
            "BluetoothVideo",
            "BENCHMARK peer_labels title_pages: status=$status | pages=${pages.size} | " +
                "tooMany=${status == AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS}",
        )
        // A failure reported by the stack returns its status, not null, after stopping.
        if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
            budget.noteRefused(AdvertisingSetRole.TITLE, status, ownedBefore, Build.VERSION.SDK_INT)
            close()
            return status
        }
        // The budget may later take this slot back through yieldForBudget.
        budget.acquire(callback, AdvertisingSetRole.TITLE) { yieldForBudget() }

        // A single page never changes, so no rotation is scheduled.
        if (pages.size > 1) {
            handler.postDelayed(::rotate, PAGE_MS)
        }
        // Registered only after a successful start; close removes it.
        if (selfRotate) {
            RotatingDiscovery.addBoundaryListener(boundaryListener)
        }
        return status
    }

    /**
     * Asks the stack for a set. Returns the refusal code, or null when the request
     * went out and the result will arrive in [target].
     */
    private fun requestSet(
        advertiser: BluetoothLeAdvertiser,
        scanResponse: AdvertiseData,
        target: PageSetCallback,
    ): Int? = if (AdvertisingPolicy.nonThrowingStart()) {
        AdvertisingStart.request(advertiser, parameters(), primaryData(), scanResponse, target)
    } else {
        // Any throw from the request becomes refusal code -2.
        runCatching {
            @Suppress("DEPRECATION")
            advertiser.startAdvertisingSet(parameters(), primaryData(), scanResponse, null, null, target)
        }.fold(onSuccess = { null }, onFailure = { -2 })
    }

    private fun rotate() {
        if (closed.get() || yielded.get()) return
        // Wraps around, e.g. with 3 pages: 0, 1, 2, 0.
        pageIndex = (pageIndex + 1) % pages.size
        // set is null while a restart is in flight; the index still advances and the restart
        // starts from it.
        runCatching { set?.setScanResponseData(scanResponse(pages[pageIndex])) }
        handler.postDelayed(::rotate, PAGE_MS)
    }

    override fun close() {
        // Idempotent: only the first close stops anything.
        if (!closed.compareAndSet(false, true)) return
        handler.removeCallbacksAndMessages(null)
        if (selfRotate) RotatingDiscovery.removeBoundaryListener(boundaryListener)
        stopSet(callback)
    }

    companion object {
        /** How long each page stays in the scan response. */
        const val PAGE_MS = 1_000L

        /** At least this many sets must be free or the title set does not start at all. */
        const val MIN_FREE_SETS = 2

        /**
         * Scannable is required for a legacy set to carry the scan response that holds the page.
         */
        internal fun parameters(): AdvertisingSetParameters = AdvertisingSetParameters.Builder()
            .setLegacyMode(true)
            .setConnectable(false)
            .setScannable(true)
            .setInterval(AdvertisingSetParameters.INTERVAL_MEDIUM)
            .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
            .build()

        /** Present so a plain scanner finds it; the title is in the scan response. */
        internal fun primaryData(): AdvertiseData = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(BleL2capControlProtocol.SERVICE_UUID))
            .build()

        /**
         * Only the page, as manufacturer data: no TX-power byte, no name, no service data.
         */
        private fun scanResponse(page: ByteArray): AdvertiseData = AdvertiseData.Builder()
            .addManufacturerData(0xFFFF, page)
            .build()
    }
}
