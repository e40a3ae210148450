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
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * One [AdvertisingSet] that is kept across mode switches, so the advertising
 * address stays the same. Mode changes are done in place on the same set; a
 * new set is only started when an in-place step fails.
 */
class StableAdvertisingSet(
    private val adapter: BluetoothAdapter,
    private val connectable: Boolean,
    private val data: AdvertiseData,
    private val scanResponse: AdvertiseData,
    private val label: String,
    private val onStatus: (String) -> Unit,
    /** Advertising is gone and could not be restarted. */
    private val onLost: (String) -> Unit,
    /**
     * Ask Bluetooth not to make this set discoverable (API 34+). A phone
     * that refuses the request gets the normal advertisement instead.
     */
    private val nonDiscoverable: Boolean = false,
    /** Current live-link count, sampled when the watchdog restarts the set. */
    private val peripheralLinks: () -> Int = { 0 },
    /**
     * When set, discoverability follows the local name in effect at each
     * start, and the set is hidden once the name leaves neutral vocabulary.
     * Null means the caller manages the name on its own.
     */
    private val neutralRole: DiscoverableWhenNeutral.Role? = null,
) {
    companion object {
        /** Status used when the start request threw synchronously. */
        const val START_THREW = -2
        const val REPLACEMENT_TIMEOUT_MS = 8000L
        /**
         * In seconds, unlike the millisecond constants.
         */
        private const val RESTART_TIMEOUT_SECONDS = 8L
        /** How long an in-place step may take before it times out. */
        private const val SWITCH_TIMEOUT_MS = 2000L
        /** Back-off before retrying a refused start while this process holds no slot. */
        private const val EMPTY_RETRY_MS = 1500L
        /** Stop the set anyway if its disable is not confirmed in time. */
        private const val QUIESCE_FALLBACK_MS = 500L
        /** Wait for a preempted set to stop. */
        private const val PREEMPT_SETTLE_MS = 1000L

        fun modeLabel(lowLatency: Boolean) = if (lowLatency) "low latency" else "balanced"

        /**
         * The replacement set's terminal result, as a failure reason. Null
         * means it is up and advertising. A null status is the timeout: nothing
         * answered before [REPLACEMENT_TIMEOUT_MS].
         */
        fun replacementFailure(status: Int?): String? = when {
            status == null -> "replacement set did not start within ${REPLACEMENT_TIMEOUT_MS} ms"
            status == 0 -> null
            status == START_THREW -> "replacement set could not be requested"
            else -> "replacement set failed (code $status)"
        }
    }

    // Read through on every access, so the shared budget is never cached here.
    private val budget get() = AdvertisingBudget.shared

    private val handler = Handler(Looper.getMainLooper())
    private val watchdog = AdvertisingWatchdog()
    private val startLock = Any()
    // Kept apart from handler because stopLocked clears all of handler's messages, and the quiesce
    // fallback must survive that.
    private val quiesceHandler = Handler(Looper.getMainLooper())

    /** Callback and state of one advertising set. */
    private inner class SetCallback(
        val replacement: Boolean = false,
        /** Whether this set was requested hidden. */
        val nonDiscoverable: Boolean = false,
    ) : AdvertisingSetCallback() {
        val started = CountDownLatch(1)
        @Volatile var set: AdvertisingSet? = null
        // Stays -1 until the stack answers.
        @Volatile var status: Int = -1
        @Volatile var startedOk = false
        @Volatile var deadByStack = false
        /** The mode this set is currently advertising in. */
        @Volatile var lowLatency = false
        @Volatile var stopped = false
        @Volatile var quiesced: Runnable? = null
        // Read and written only under the outer class's monitor.
        var settled = false
        val steps = BalancedSwitchSteps()

        override fun onAdvertisingSetStarted(
            advertisingSet: AdvertisingSet?,
            txPower: Int,
            status: Int,
        ) {
            set = advertisingSet
            this.status = status
            startedOk = status == AdvertisingSetCallback.ADVERTISE_SUCCESS
            if (stopped && status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                // A stop arrived before this start callback: stop the set that
                // has just come up.
                budget.noteStopRequested(this)
                runCatching { adapter.bluetoothLeAdvertiser?.stopAdvertisingSet(this) }
            }
            // Counted down after set and status are written, so the thread awaiting the latch
            // reads this start's result.
            started.countDown()
            if (replacement) onReplacementResult(this, status)
        }

        override fun onAdvertisingEnabled(
            advertisingSet: AdvertisingSet?,
            enable: Boolean,
            status: Int,
        ) {
            // This runs before the stopped check on purpose: a set being quiesced is already
            // marked stopped, and its disable confirmation is what triggers the final stop.
            if (!enable) quiesced?.run()
            // A callback that loses the race against a stop must not drive
            // switches on a dead set.
            if (stopped) return

            val ok = status == AdvertisingSetCallback.ADVERTISE_SUCCESS && advertisingSet != null
            // Read before onEnabled advances the steps, so watch can tell whether this callback
            // belonged to one of this class's own steps.
            val stepBefore = steps.step
            val action = steps.onEnabled(enable, ok)
            act(action, advertisingSet, "enable($enable) status $status")
            if (ok && enable) {
                logChurn(BalancedSwitchSteps.churnEvent(action, steps.target), this)
            }
            watch(enable, ok, status, stepBefore)
        }

        /**
         * Watch for the set leaving by itself. A disable during one of this
         * class's own steps is expected and ignored; any other disable or
         * failed enable goes to the watchdog.
         */
        private fun watch(
            enable: Boolean,
            ok: Boolean,
            status: Int,
            stepBefore: BalancedSwitchSteps.Step,
        ) {
            // Sets that never started are not watched.
            if (!startedOk) return
            if (enable && ok) {
                watchdog.onEnabled()?.let { ms ->
                    logWatchdog("enable_gap", "ms=$ms | note=address_rotation_or_reenable")
                }
                return
            }
            if (stepBefore != BalancedSwitchSteps.Step.IDLE &&
                stepBefore != BalancedSwitchSteps.Step.DONE) return
            when {
                !enable && ok -> applyDecision(this, watchdog.onUnexpectedDisable(), "disabled")
                enable -> applyDecision(this, watchdog.onUnexpectedStop(), "enable_failed_$status")
            }
        }

        override fun onAdvertisingParametersUpdated(
            advertisingSet: AdvertisingSet?,
            txPower: Int,
            status: Int,
        ) {
            if (stopped) return
            val ok = status == AdvertisingSetCallback.ADVERTISE_SUCCESS && advertisingSet != null
            act(steps.onParametersUpdated(ok), advertisingSet, "parameters status $status")
        }

        override fun onAdvertisingSetStopped(advertisingSet: AdvertisingSet?) {
            // The stack ended this set; unless we asked for it, the watchdog decides.
            deadByStack = true
            // The budget is told of the stop whatever its cause.
            budget.noteStopped(this)
            // A stop requested by this class sets stopped first, so only losses the stack started
            // reach the watchdog.
            if (!stopped && startedOk) {
                applyDecision(
                    this,
                    watchdog.onUnexpectedStop(),
                    "set_stopped",
                )
            }
        }

        fun onStepTimeout() {
            if (stopped) return
            val before = steps.step
            val action = steps.onTimeout()
            // A timed-out step may re-enable the same set instead of replacing it.
            if (action == BalancedSwitchSteps.Action.RESTART &&
                InPlaceStepHealth.onTimeout(before, AdvertisingSwitches.inPlaceKeepSet) ==
                InPlaceStepHealth.Recovery.REENABLE_SAME_SET
            ) {
                reenableSameSet(this)
                return
            }
            act(action, set, "timeout")
        }

        private fun act(action: BalancedSwitchSteps.Action, advertisingSet: AdvertisingSet?, what: String) {
            when (action) {
                // Passes this set's own hidden flag so an in-place switch keeps the set's
                // discoverability.
                BalancedSwitchSteps.Action.SET_PARAMETERS -> advertisingSet?.setAdvertisingParameters(parameters(steps.target, nonDiscoverable))
                // A duration of 0 and a max of 0 extended events mean the set advertises until it
                // is disabled.
                BalancedSwitchSteps.Action.ENABLE -> advertisingSet?.enableAdvertising(true, 0, 0)
                BalancedSwitchSteps.Action.DONE -> {
                    // The mode is recorded only once the whole step has finished.
                    lowLatency = steps.target
                    onStatus("$label advertising is ${modeLabel(steps.target)} (same advertising set and address)")
                }
                BalancedSwitchSteps.Action.RESTART -> restartBalanced(this, what)
                BalancedSwitchSteps.Action.NONE -> Unit
            }
        }
    }

    private var current: SetCallback? = null
    /** True while the name in effect is neutral, so the set may stay discoverable. */
    @Volatile private var neutralDiscoverable = false

    private fun refreshNeutral() {
        val role = neutralRole ?: return
        // Neutral tracking matters only when a hidden set could be requested; otherwise the
        // listener is dropped.
        if (!nonDiscoverable || NonDiscoverableAdvertising.rejected || discoverableFallback) {
            neutralDiscoverable = false
            DiscoverableWhenNeutral.unregister(nameListener)
            return
        }
        val decision = DiscoverableWhenNeutral.decideNow(adapter)
        neutralDiscoverable = decision.discoverable
        DiscoverableWhenNeutral.log(role, decision)
        if (decision.discoverable) {
            DiscoverableWhenNeutral.register(nameListener)
        } else {
            DiscoverableWhenNeutral.unregister(nameListener)
        }
    }

    private val nameListener = DiscoverableWhenNeutral.Listener { onNameLeftNeutral() }

    /**
     * The name left neutral vocabulary while this set may be discoverable.
     * Stop a discoverable set right away, then have the owner restart it
     * with the name hidden.
     */
    private fun onNameLeftNeutral() {
        val role = neutralRole ?: return
        // Uses the same monitor as the @Synchronized methods. The early return leaves the whole
        // function, and restartHidden runs only after the lock is released.
        val restart = synchronized(this) {
            if (!neutralDiscoverable) return
            neutralDiscoverable = false
            // A set already started hidden keeps the name out of view; only a discoverable one
            // needs stopping.
            val set = current?.takeIf { !it.stopped && !it.nonDiscoverable }
            val restart = set != null && !ownerStopped
            if (restart) stopLocked()
            restart
        }
        DiscoverableWhenNeutral.log(
            role,
            DiscoverableWhenNeutral.Decision(false, DiscoverableWhenNeutral.Reason.NAME_CHANGED),
        )
        if (restart) restartHidden()
    }

    private fun restartHidden() {
        onStatus("$label advertising: the Bluetooth name changed; restarting with the name hidden")
        // Restart from a fresh stack, never from inside the caller.
        handler.post { if (!ownerStopped) onLost("bluetooth name changed") }
    }

    /**
     * A name change that lands while a start is still pending finds nothing
     * to stop. Re-read the name once the set stands and hide it if it was
     * started discoverable and the name is no longer neutral.
     */
    private fun hideIfNameLeftDuringStart(callback: SetCallback) {
        // Acts only on a set that was started discoverable while hidden requests are still
        // possible and whose name is no longer neutral.
        if (neutralRole == null || callback.nonDiscoverable ||
            neutralDiscoverable || !discoverableOffBase()
        ) return
        val hide = synchronized(this) {
            val hit = current === callback && !callback.stopped && !ownerStopped
            if (hit) stopLocked()
            hit
        }
        if (hide) restartHidden()
    }

    // Differs from discoverableOffBase only in honouring a neutral name, which lets the set stay
    // discoverable.
    private fun discoverableOff(): Boolean =
        nonDiscoverable && !NonDiscoverableAdvertising.rejected &&
            !discoverableFallback && !neutralDiscoverable

    private fun discoverableOffBase(): Boolean =
        nonDiscoverable && !NonDiscoverableAdvertising.rejected && !discoverableFallback

    /**
     * Incremented by [start] and [stop]. Crash recovery owns generation N only
     * until either transition advances this value.
     */
    @Volatile private var generation = 0
    /** True once the owner called [stop]. */
    @Volatile private var ownerStopped = false
    /** Set once this phone refused a hidden start; later starts use the normal advertisement. */
    @Volatile private var discoverableFallback = false
    /** Whether the last request was refused synchronously. */
    @Volatile private var requestThrew = false
    /** At most one stuck report per instance. */
    private var stuckAnnounced = false

    /**
     * Starts the set and waits up to [timeoutSeconds] for Android's answer.
     * Returns the status, or null on timeout. A hidden start that the phone
     * refuses is retried once with the normal advertisement.
     */
    fun start(lowLatency: Boolean, timeoutSeconds: Long): Int? {
        ownerStopped = false
        // Advancing generation cancels any watchdog recovery still pending for the previous run.
        generation++
        if (!discoverableOffBase()) return startOnce(lowLatency, timeoutSeconds)
        requestThrew = false
        val attempt = runCatching { startOnce(lowLatency, timeoutSeconds) }
        // An unavailable advertiser is not a refusal; it propagates without a fallback attempt.
        if (attempt.exceptionOrNull() is IOException) throw attempt.exceptionOrNull()!!
        val status = attempt.getOrNull()
        // A synchronous -3 does not count as a refusal.
        val threw = attempt.exceptionOrNull() != null ||
            (requestThrew && status != -3)
        // A neutral name is not a refusal.
        if (!neutralDiscoverable &&
            NonDiscoverableAdvertising.refusedBy(status, threw)
        ) {
            discoverableFallback = true
            // An internal error makes only this instance fall back. Any other refusal is also
            // remembered in NonDiscoverableAdvertising.rejected for later starts.
            if (status != AdvertisingSetCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
                NonDiscoverableAdvertising.rejected = true
            }
            val code: Any? = status ?: attempt.exceptionOrNull()?.javaClass?.simpleName
            Log.w(
                "BluetoothVideo",
                (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                    "rotid_adv: event=rejected | label=$label | code=$code" +
                    " | remembered=${NonDiscoverableAdvertising.rejected} | action=discoverable",
            )
            onStatus(
                "$label advertising: this phone's Bluetooth refused a hidden name; starting with the normal advertisement",
            )
            // discoverableFallback is now set, so discoverableOff is false and this attempt
            // requests a discoverable set.
            return startOnce(lowLatency, timeoutSeconds)
        }
        // Rethrows any exception that was not taken as a refusal.
        return attempt.getOrThrow()
    }

    // Serializes starts with watchdog recovery, so both attempts of one start
    // run without a concurrent start in between.
    private fun startOnce(lowLatency: Boolean, timeoutSeconds: Long): Int? = synchronized(startLock) {
        startOnceLocked(lowLatency, timeoutSeconds)
    }

    private fun startOnceLocked(lowLatency: Boolean, timeoutSeconds: Long): Int? {
        val advertiser = adapter.bluetoothLeAdvertiser ?: throw IOException("BLE advertising is unavailable")
        var status = attempt(advertiser, lowLatency, timeoutSeconds)
        // Retry once after freeing a slot when Android reports too many advertisers.
        if (status == AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS
            && AdvertisingPolicy.budgetOn() && relieveBudget()) {
            status = attempt(advertiser, lowLatency, timeoutSeconds)
        }
        return status
    }

    private fun attempt(
        advertiser: BluetoothLeAdvertiser,
        lowLatency: Boolean,
        timeoutSeconds: Long,
    ): Int? {
        // Refreshed first so that the new set's hidden flag follows the name in effect now.
        refreshNeutral()
        val callback = SetCallback(nonDiscoverable = discoverableOff())
        callback.lowLatency = lowLatency
        // The previous set is stopped and replaced under the same monitor as switchMode and stop,
        // so neither of them sees a half-swapped current.
        synchronized(this) {
            stopLocked()
            current = callback
        }
        if (AdvertisingPolicy.stopSettleOn()) budget.awaitPendingStops()
        // Sampled before the request so that a refusal is judged against the slots held when it
        // was made.
        val available = budget.owned()
        requestThrew = false
        EncoderBenchGuard.check("StableAdvertisingSet.start")
        if (AdvertisingPolicy.budgetOn() && budget.simulatedRefusal()) {
            // No request exists to throw and none will call back.
            callback.status = AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS
            callback.started.countDown()
        } else {
            logPayload(callback, lowLatency)
            val attempt = request(advertiser, callback, lowLatency)
            // A synchronous refusal gets no callback, so the latch is released here instead of
            // waiting out the full timeout.
            if (attempt != null) {
                requestThrew = true
                callback.status = attempt
                callback.started.countDown()
            }
        }

        // On timeout stopInternal marks the callback stopped, so a success that arrives later is
        // stopped by onAdvertisingSetStarted.
        if (!callback.started.await(timeoutSeconds, TimeUnit.SECONDS)) {
            stopInternal()
            logChurn("start_timeout", callback)
            return null
        }
        val status = callback.status
        logChurn(
            if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) "start" else "start_failed_$status",
            callback,
        )
        if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
            budget.acquire(callback, AdvertisingSetRole.STABLE)
            hideIfNameLeftDuringStart(callback)
        } else {
            val verdict = budget.noteRefused(
                AdvertisingSetRole.STABLE, status, available, Build.VERSION.SDK_INT,
            )
            // The set never started, so this only clears current and issues a best-effort stop.
            stopInternal()
            // The stuck report is shown at most once per instance.
            if (verdict.stuck && AdvertisingPolicy.stuckReportOn() && !stuckAnnounced) {
                stuckAnnounced = true
                budget.stuck()?.let { onStatus("$label advertising: ${it.message}") }
            }
        }
        return status
    }

    /**
     * The single request site for the stable set. Returns a status when the
     * request was refused synchronously, null otherwise.
     */
    private fun request(
        advertiser: BluetoothLeAdvertiser,
        callback: SetCallback,
        lowLatency: Boolean,
    ): Int? {
        val parameters = parameters(lowLatency = lowLatency, hidden = callback.nonDiscoverable)
        return if (!AdvertisingPolicy.nonThrowingStart()) {
            advertiser.startAdvertisingSet(parameters, data, scanResponse, null, null, callback)
            null
        } else {
            AdvertisingStart.request(advertiser, parameters, data, scanResponse, callback, 0, 0)
        }
    }

    private fun logPayload(callback: SetCallback, lowLatency: Boolean) {
        // Debug-only diagnostics.
        if (!BuildConfig.DEBUG) return
        val payload = AdvertisingPayloadMeter.measure(data)
        val scan = AdvertisingPayloadMeter.measure(scanResponse)
        val hidden = callback.nonDiscoverable
        val discoverable = !hidden
        val fits = AdvertisingPayload.fits(
            payload, connectable, discoverable, Build.VERSION.SDK_INT,
        )
        // Both the primary and the scan response budget must hold.
        val scanFits = scan <= AdvertisingPayload.scanResponseBudget()
        Log.i(
            "BluetoothVideo",
            "BENCHMARK adv_payload: label=$label | " +
                AdvertisingPayload.describe(
                    payload, scan, connectable, discoverable, Build.VERSION.SDK_INT,
                ) +
                " | sdk=${Build.VERSION.SDK_INT} | connectable=$connectable | fits=${fits && scanFits} | " +
                (if (lowLatency) "mode=low_latency | intervalMs=100 | tx=high"
                else "mode=balanced | intervalMs=250 | tx=medium"),
        )
    }

    /**
     * Free one advertiser slot for this set: preempt another set when that is
     * allowed, or back off once when this process holds no slot at all.
     * Returns whether a retry is worthwhile.
     */
    private fun relieveBudget(): Boolean {
        if (AdvertisingPolicy.preemptOn()) {
            budget.preemptFor(AdvertisingSetRole.STABLE)?.let {
                onStatus("$label advertising: no free advertising slot; the ${it.label} advertisement stopped to make room")
                budget.awaitPendingStops(PREEMPT_SETTLE_MS)
                return true
            }
        }
        // A back-off applies only when this process holds no slot; with slots held and no
        // preemption there is nothing to free.
        if (budget.owned() == 0) {
            // Never sleep on the main thread.
            if (currentThreadIsMain()) return false
            return try {
                Thread.sleep(EMPTY_RETRY_MS)
                true
            } catch (e: InterruptedException) {
                false
            }
        }
        return false
    }

    private fun currentThreadIsMain(): Boolean =
        Looper.myLooper() == Looper.getMainLooper()

    /**
     * Switches the running set to balanced mode in place. Returns false when
     * there is no running set or a step could not begin.
     */
    @Synchronized
    fun switchToBalanced(): Boolean {
        if (AdvertisingSwitches.inPlaceBoost) return switchMode(lowLatency = false)
        val old = current ?: return false
        val set = old.set ?: return false
        if (old.stopped) return false
        // When in-place balanced steps are skipped, the set keeps its current mode and the call
        // still reports success.
        if (InPlaceStepHealth.skipBalanced(AdvertisingSwitches.inPlaceKeepSet)) {
            logChurn("balanced_skipped", old)
            return true
        }
        if (!old.steps.begin()) return false
        // stopLocked cancels this timeout; otherwise onStepTimeout drives recovery.
        handler.postDelayed({ old.onStepTimeout() }, SWITCH_TIMEOUT_MS)
        // The step continues from the disable callback on the same set.
        set.enableAdvertising(false, 0, 0)
        return true
    }

    @Synchronized
    fun switchMode(lowLatency: Boolean): Boolean {
        val old = current
        val set = old?.set
        val step = InPlaceStepHealth.skipBalanced(AdvertisingSwitches.inPlaceKeepSet)
        when (ModeSwitch.decide(old != null && set != null && !old.stopped,
            old?.lowLatency == true, lowLatency, step)) {
            ModeSwitch.Decision.NO_SET -> return false
            ModeSwitch.Decision.ALREADY -> return true
            ModeSwitch.Decision.KEEP_SET -> {
                old?.let { logChurn(if (lowLatency) "boost_skipped" else "balanced_skipped", it) }
                return true
            }
            ModeSwitch.Decision.STEP -> {
                // The null checks are repeated here for smart casts.
                if (old == null || set == null || !old.steps.begin(lowLatency)) return false
                handler.postDelayed({ old.onStepTimeout() }, SWITCH_TIMEOUT_MS)
                set.enableAdvertising(false, 0, 0)
                return true
            }
        }
    }

    @Synchronized
    fun stop() {
        ownerStopped = true
        // As in start, pending watchdog recovery sees the new generation and stops.
        generation++
        DiscoverableWhenNeutral.unregister(nameListener)
        stopLocked()
    }

    @Synchronized
    private fun stopInternal() {
        stopLocked()
    }

    private fun stopLocked() {
        val old = current ?: return
        current = null
        old.stopped = true
        // Drops every pending runnable on the shared handler: step timeouts, grace re-checks, the
        // replacement timeout and settle polls. The quiesce fallback lives on quiesceHandler, so
        // this call cannot cancel it.
        handler.removeCallbacksAndMessages(null)
        // Only a set that started and was not already stopped by the stack
        // still holds a registration that needs stopping.
        val startedSet = old.set
        // tracked implies that startedSet is non-null, which checkNotNull below relies on.
        val tracked = startedSet != null && !old.deadByStack
        // The budget slot is released even when the stack already ended the set.
        budget.release(old)
        if (tracked) budget.noteStopRequested(old)
        if (tracked && AdvertisingSwitches.quiesceStop) {
            quiesceThenStop(old, checkNotNull(startedSet))
        } else {
            runCatching { adapter.bluetoothLeAdvertiser?.stopAdvertisingSet(old) }
        }
        logChurn("stop", old)
    }

    private fun quiesceThenStop(callback: SetCallback, set: AdvertisingSet) {
        // stopNow can be reached from the disable callback, the fallback timer and a throwing
        // disable; the flag lets only the first of these stop the set.
        val stopOnce = AtomicBoolean(false)
        val stopNow = Runnable {
            if (stopOnce.compareAndSet(false, true)) {
                quiesceHandler.removeCallbacksAndMessages(callback)
                runCatching { adapter.bluetoothLeAdvertiser?.stopAdvertisingSet(callback) }
            }
        }
        callback.quiesced = stopNow
        // The callback is the message token, so removing it cancels only this set's fallback and
        // never another set's.
        quiesceHandler.postDelayed(stopNow, callback, QUIESCE_FALLBACK_MS)
        // Disable first; the set is stopped on the disable callback or after
        // the fallback delay, and right away if the disable throws.
        if (runCatching { set.enableAdvertising(false, 0, 0) }.isFailure) stopNow.run()
    }

    @Synchronized
    fun noteBalancedHeld() {
        current?.let { logChurn("balanced_held", it) }
    }

    private fun logChurn(event: String, callback: SetCallback) {
        if (!BuildConfig.DEBUG) return
        // elapsedRealtime ties these rows to watchdog and switch records.
        Log.i(
            "BluetoothVideo",
            "BENCHMARK adv_set_churn: label=$label | event=$event" +
                " | set=${Integer.toHexString(System.identityHashCode(callback))}" +
                " | replacement=${callback.replacement}" +
                " | elapsedMs=${SystemClock.elapsedRealtime()}" +
                " | wallMs=${System.currentTimeMillis()}" +
                " | nonDiscoverable=${callback.nonDiscoverable}",
        )
    }

    @Synchronized
    private fun reenableSameSet(callback: SetCallback) {
        if (current !== callback || callback.stopped) return
        onStatus("$label advertising: the in-place disable was never confirmed; same set enabled again (same address, low latency)")
        runCatching { callback.set?.enableAdvertising(true, 0, 0) }
        logChurn("reenable_same_set", callback)
    }

    @Synchronized
    private fun restartBalanced(failed: SetCallback, reason: String) {
        if (current !== failed || failed.stopped) return
        val lowLatency = failed.steps.target
        onStatus("$label advertising: in-place ${modeLabel(lowLatency)} step failed ($reason); restarting the set")
        // Clears current and all pending handler work before the replacement's timeout is posted.
        stopLocked()
        val advertiser = adapter.bluetoothLeAdvertiser
        if (advertiser == null) {
            lost("BLE advertising is unavailable")
            return
        }
        refreshNeutral()
        val replacement = SetCallback(replacement = true, nonDiscoverable = discoverableOff())
        replacement.lowLatency = lowLatency
        // current is set before the request, so callbacks and the guards below recognise the
        // replacement.
        current = replacement
        // If nothing answers within REPLACEMENT_TIMEOUT_MS, a null status reports the timeout.
        handler.postDelayed(
            { onReplacementResult(replacement, null) },
            REPLACEMENT_TIMEOUT_MS,
        )
        EncoderBenchGuard.check("StableAdvertisingSet.replace")
        // Wait at most 700 ms for pending stops before requesting the replacement.
        whenStopsSettled(SystemClock.elapsedRealtime() + 700L) {
            // The request may have been deferred; a stop or a newer set in the meantime cancels
            // it.
            if (current !== replacement || replacement.stopped) return@whenStopsSettled
            val failureStatus = if (!AdvertisingPolicy.nonThrowingStart()) {
                runCatching {
                    advertiser.startAdvertisingSet(
                        parameters(lowLatency = lowLatency, hidden = replacement.nonDiscoverable), data, scanResponse, null, null, replacement)
                }.fold(onSuccess = { null }, onFailure = { START_THREW })
            } else {
                AdvertisingStart.request(
                    advertiser,
                    parameters(lowLatency = lowLatency, hidden = replacement.nonDiscoverable),
                    data,
                    scanResponse,
                    replacement,
                    0,
                    0,
                )
            }
            failureStatus?.let { onReplacementResult(replacement, it) }
        }
    }

    /**
     * Hold a one-shot action until every pending stop has been reported, or
     * [deadlineMs] passes -- whichever comes first.
     */
    private fun whenStopsSettled(deadlineMs: Long, action: () -> Unit) {
        // With settling off, no pending stops, or the deadline passed, the action runs at once.
        if (!AdvertisingPolicy.stopSettleOn() || budget.pendingStopCount() <= 0 ||
            SystemClock.elapsedRealtime() >= deadlineMs
        ) {
            action()
            return
        }
        handler.postDelayed({ whenStopsSettled(deadlineMs, action) }, 20L)
    }

    @Synchronized
    private fun onReplacementResult(replacement: SetCallback, nativeStatus: Int?) {
        // settled lets the first of the start callback, a synchronous failure or the timeout win,
        // and later ones are ignored. It is only touched under this monitor.
        if (current !== replacement || replacement.settled) return
        replacement.settled = true
        return when (val failure = replacementFailure(nativeStatus)) {
            null -> {
                budget.acquire(replacement, AdvertisingSetRole.STABLE)
                onStatus("$label advertising restarted in ${modeLabel(replacement.lowLatency)} mode (new set)")
                hideIfNameLeftDuringStart(replacement)
            }
            else -> {
                // Only a too-many-advertisers refusal is reported to the budget.
                if (nativeStatus == AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                    budget.noteRefused(AdvertisingSetRole.STABLE, nativeStatus, budget.owned(), Build.VERSION.SDK_INT)
                }
                stopLocked()
                lost(failure)
            }
        }
    }

    private fun lost(reason: String) {
        onStatus("$label is not advertising: $reason")
        // Posted so the owner handles the loss outside this callback and lock.
        handler.post { onLost(reason) }
    }

    private fun applyDecision(
        failed: SetCallback,
        decision: AdvertisingWatchdog.Decision,
        signal: String,
    ) {
        if (failed.stopped) {
            return
        }
        // Captured now because start and stop both advance generation, and recovery gives up once
        // the two differ.
        val generationAtLoss = generation
        if (decision == AdvertisingWatchdog.Decision.None) {
            return
        }
        when (decision) {
            // Do not block the callback that reported the loss; re-check once
            // the grace elapses.
            is AdvertisingWatchdog.Decision.WaitGrace -> handler.postDelayed({
                // Re-checked only if this set is still current and not stopped.
                if (!failed.stopped && current === failed) {
                    applyDecision(failed, watchdog.onGraceElapsed(), signal)
                }
            }, decision.ms)
            is AdvertisingWatchdog.Decision.Restart -> {
                logWatchdog(
                    "restart_planned",
                    "signal=$signal | reason=${decision.reason} | " +
                        "delayMs=${decision.delayMs} | enabled=${AdvertisingPolicy.watchdogOn()}",
                )
                // With the watchdog off, a planned restart is only logged.
                if (AdvertisingPolicy.watchdogOn() && !ownerStopped) {
                    onStatus("$label advertising stopped unexpectedly ($signal); restarting")
                    // A daemon thread, because recover sleeps and blocks on starts.
                    thread(name = "AdvertisingWatchdog", isDaemon = true) {
                        recover(generationAtLoss, decision)
                    }
                }
            }
            is AdvertisingWatchdog.Decision.GiveUp -> {
                logWatchdog("give_up", "signal=$signal | reason=${decision.reason}")
                if (AdvertisingPolicy.watchdogOn() && !ownerStopped) {
                    lost("advertising stopped unexpectedly and could not be restarted (${decision.reason})")
                }
            }
            AdvertisingWatchdog.Decision.None -> Unit
        }
    }

    private fun recover(generationAtLoss: Int, first: AdvertisingWatchdog.Decision.Restart) {
        var decision: AdvertisingWatchdog.Decision = first
        while (decision is AdvertisingWatchdog.Decision.Restart) {
            try {
                Thread.sleep(decision.delayMs)
            } catch (e: InterruptedException) {
                return
            }
            // Sampled before the restart, for the connected-advertising record.
            val links = peripheralLinks()
            // Generation is re-read under startLock. An owner start that holds the lock has
            // already advanced it, so this restart is skipped rather than run on top of it.
            val (status, restarted) = synchronized(startLock) {
                if (generation != generationAtLoss || ownerStopped) return
                // Recovery always restarts in balanced mode. A thrown start is treated like a
                // timeout.
                val result = runCatching { startOnceLocked(lowLatency = false, timeoutSeconds = RESTART_TIMEOUT_SECONDS) }.getOrNull()
                result to synchronized(this@StableAdvertisingSet) { current }
            }
            logWatchdog(
                "restart_result",
                "status=${status ?: "timeout"} | links=$links | reason=${decision.reason}",
            )
            if (links > 0) {
                budget.noteConnectedAdvertising(status == AdvertisingSetCallback.ADVERTISE_SUCCESS)
            }
            if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                // The owner stopped or restarted while this start was in flight, so the new set is
                // not kept.
                if (ownerStopped || generation != generationAtLoss) {
                    synchronized(this) { if (current === restarted) stopLocked() }
                } else {
                    onStatus("$label advertising restarted by the watchdog (new set)")
                }
                return
            }
            decision = watchdog.onRestartFailed()
        }
        // The loop ends on any decision other than Restart. Only GiveUp is reported, and only if
        // no start or stop came in between.
        if (decision is AdvertisingWatchdog.Decision.GiveUp) {
            logWatchdog("give_up", "reason=${decision.reason}")
            if (generation == generationAtLoss && !ownerStopped) {
                lost("advertising could not be restarted (${decision.reason})")
            }
        }
    }

    private fun logWatchdog(event: String, detail: String) {
        Log.i(
            "BluetoothVideo",
            (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                "adv_watchdog: label=$label | event=$event | $detail",
        )
    }

    // Legacy advertising. setDiscoverable exists only from API 34, so hidden has no effect below
    // that.
    private fun parameters(lowLatency: Boolean, hidden: Boolean) =
        AdvertisingSetParameters.Builder()
            .setLegacyMode(true)
            .setConnectable(connectable)
            .setScannable(true)
            .setInterval(if (lowLatency) AdvertisingSetParameters.INTERVAL_LOW else AdvertisingSetParameters.INTERVAL_MEDIUM)
            .setTxPowerLevel(if (lowLatency) AdvertisingSetParameters.TX_POWER_HIGH else AdvertisingSetParameters.TX_POWER_MEDIUM)
            .apply { if (hidden && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) setDiscoverable(false) }
            .build()

}
