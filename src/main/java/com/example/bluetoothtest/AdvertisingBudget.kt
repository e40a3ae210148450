package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The ONE authority on how many BLE advertising sets THIS radio can hold.
 *
 * It keeps the ledger of sets we own (leases), the stops that are still
 * settling, a ceiling learned from refusals and probes, and a "stuck" state
 * for repeated refusals while we hold nothing.
 *
 * Every budget-relevant decision logs `adv_budget:` on the shared
 * `BluetoothVideo` tag.
 *
 * Pure logic → unit-testable: clock, sleeper, the looper question and the
 * logger are injectable.
 */
class AdvertisingBudget(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    private val onMainThread: () -> Boolean = { currentThreadIsMain() },
    private val log: (String) -> Unit = { Log.i("BluetoothVideo", (if (BuildConfig.DEBUG) "BENCHMARK " else "") + it) },
) {
    /** One owned set: its role (ordering only) and how to kill it. */
    private class Lease(val role: AdvertisingSetRole, val release: (() -> Unit)?)

    private val leases = ConcurrentHashMap<Any, Lease>()
    private val stuckListeners = CopyOnWriteArrayList<(StuckReport) -> Unit>()

    /** Sets whose stop was requested but not yet confirmed, with the time of
     *  the request. Entries leave through [noteStopped] or expire after
     *  [PENDING_STOP_TTL_MS]. */
    private val pendingStops = ConcurrentHashMap<Any, Long>()

    /** Highest number of sets seen held at once, from acquisitions and probes. */
    @Volatile var provenSets: Int = 0
        private set

    fun owned(): Int = leases.size

    /** Sets currently held by [role]. */
    fun ownedBy(role: AdvertisingSetRole): Int = leases.values.count { it.role == role }

    /** Record that [token] now holds a set of [role]. [release] is invoked
     *  when a later acquisition outranks it and needs the slot. */
    fun acquire(token: Any, role: AdvertisingSetRole, release: (() -> Unit)? = null) {
        leases[token] = Lease(role, release)
        val now = leases.size
        // provenSets only rises during a session. Only onAdapterRestarted lowers it.
        if (now > provenSets) provenSets = now
        // Holding more sets than the learned ceiling disproves it.
        if (learnedCeiling != null && now > learnedCeiling!!) learnedCeiling = null
        // A successful acquire restarts the empty-handed count. Refusals while holding sets leave
        // it unchanged.
        emptyHandedRefusals = 0
        stuckReport = null
    }

    // This removes only the lease. It neither invokes the lease's release callback nor clears a
    // pending stop for the token.
    fun release(token: Any) { leases.remove(token) }

    /**
     * Proactive admission gate for a **replaceable** role about to start.
     *
     * Returns `"budget_<ceiling>"` when [role] ≠ STABLE and the owned sets
     * plus two would exceed the known ceiling; `null` otherwise. STABLE
     * roles never consult the ceiling.
     */
    fun skipReason(role: AdvertisingSetRole): String? {
        if (role == AdvertisingSetRole.STABLE) return null
        val cap = ceiling() ?: return null
        // The +2 counts the set about to start plus the one free slot that planFor also reserves.
        // With a ceiling of 3: owning 1 passes (3 > 3 is false), owning 2 returns "budget_3".
        return if (leases.size + 2 > cap) "budget_$cap" else null
    }

    /**
     * A set of [role] was refused with [status] while we owned [ownedBefore]
     * sets. Only TOO_MANY_ADVERTISERS counts: it sets the learned ceiling to
     * [ownedBefore]. Refusals while owning nothing are counted, and from the
     * [STUCK_REFUSALS]th on the tray is marked stuck and the listeners are
     * notified. The mark clears on the next successful [acquire] or on an
     * adapter restart.
     *
     * @param sdk the device's Android SDK level; only on [ANDROID_15_SDK] is
     *  an Android 15 leak suspected.
     */
    fun noteRefused(
        role: AdvertisingSetRole,
        status: Int,
        ownedBefore: Int,
        sdk: Int,
    ): Verdict {
        if (status != AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
            // Other failure statuses leave the ceiling, the refusal count and the stuck mark
            // untouched.
            return Verdict(false, ceiling(), stuck = stuckReport != null, suspectedA15Leak = false)
        }
        val now = clock()
        // The ceiling may become 0 here. Until a later acquire holds more sets, or CEILING_TTL_MS
        // passes, skipReason then refuses every non-STABLE role.
        learnedCeiling = ownedBefore
        learnedAtMs = now
        // A leak is suspected only on SDK 35, and only when we held at most one set at the
        // refusal.
        val suspectedA15Leak = sdk == ANDROID_15_SDK && ownedBefore <= 1
        if (ownedBefore == 0) {
            if (emptyHandedRefusals == 0) firstEmptyHandedAtMs = now
            emptyHandedRefusals++
            lastEmptyHandedAtMs = now
            // The stuckReport == null check means listeners hear about a stuck episode once. Later
            // refusals raise the count but send no second report until acquire or a restart clears
            // the mark.
            if (emptyHandedRefusals >= STUCK_REFUSALS && stuckReport == null) {
                val report = StuckReport(
                    refusals = emptyHandedRefusals,
                    firstAtMs = firstEmptyHandedAtMs,
                    suspectedA15Leak = sdk == ANDROID_15_SDK,
                )
                stuckReport = report
                log("adv_budget: event=stuck | refusals=${report.refusals} | role=${role.label} | suspectedA15Leak=${report.suspectedA15Leak}")
                // A throwing listener neither stops the remaining listeners nor prevents the
                // Verdict from being returned.
                stuckListeners.forEach { runCatching { it(report) } }
            }
        }
        log(
            "adv_budget: event=refused | role=${role.label} | owned=$ownedBefore | ceiling=$ownedBefore | proven=$provenSets | a15LeakSuspect=$suspectedA15Leak",
        )
        return Verdict(true, ownedBefore, stuck = stuckReport != null, suspectedA15Leak = suspectedA15Leak)
    }

    /** Counts observed during an active probe: the free slots and our own
     *  sets alive at that moment. Their sum raises [provenSets]; if the probe
     *  was refused, the sum becomes the learned ceiling. */
    fun noteProbe(free: Int, ownedNow: Int, refused: Boolean) {
        // For example, free 2 and owned 1 gives 3. A refused probe then makes 3 the learned
        // ceiling, even if that is lower than provenSets.
        val total = ownedNow + free
        if (total > provenSets) provenSets = total
        if (refused) {
            learnedCeiling = total
            learnedAtMs = clock()
        }
        log("adv_budget: event=probe | free=$free | owned=$ownedNow | refused=$refused | ceiling=${ceiling()} | proven=$provenSets")
    }

    /**
     * Releases one lower-priority set to make room for [role].
     *
     * - the leased set's role must have a strictly higher ordinal than [role];
     * - among those, the one with the highest ordinal is chosen;
     * - the set must own a release callback;
     * - only ONE set is released per call, and the ledger updates immediately;
     * - every preemption logs `adv_budget: event=preempt | ...`.
     *
     * @return the role of the released lease, or null if no lease qualified.
     */
    fun preemptFor(role: AdvertisingSetRole): AdvertisingSetRole? {
        val victim = leases.entries
            .filter { it.value.role.ordinal > role.ordinal && it.value.release != null }
            .maxByOrNull { it.value.role.ordinal }
            ?: return null
        // The lease is removed before its callback runs, so the ledger is already updated if the
        // callback re-enters release or noteStopped. The lease stays gone even if the callback
        // throws, and runCatching keeps that exception away from the caller.
        leases.remove(victim.key)
        log("adv_budget: event=preempt | for=${role.label} | released=${victim.value.role.label} | owned=${leases.size}")
        runCatching { victim.value.release?.invoke() }
        return victim.value.role
    }

    // -- Pending stops ---------------------------------------------------------

    /** Mark that a stop was requested for [token]; it counts as pending until
     *  [noteStopped] or the TTL. */
    fun noteStopRequested(token: Any) { pendingStops[token] = clock() }

    /** The stop of [token] is confirmed: drop it from pending stops and leases. */
    fun noteStopped(token: Any) {
        pendingStops.remove(token)
        leases.remove(token)
    }

    /** Number of stops still pending; entries older than the TTL are dropped. */
    fun pendingStopCount(): Int {
        val now = clock()
        // An entry expires only when strictly older than the TTL. A request at 1000 ms is still
        // pending at 2500 ms and is dropped at 2600 ms.
        pendingStops.entries.removeAll { (now - it.value) > PENDING_STOP_TTL_MS }
        return pendingStops.size
    }

    /**
     * Block until no stop is pending or [maxMs] runs out, polling every
     * [SETTLE_POLL_MS]. A main-thread caller is never blocked.
     *
     * @return the time waited in milliseconds.
     */
    fun awaitPendingStops(maxMs: Long = SETTLE_MAX_MS): Long {
        if (maxMs <= 0) return 0L
        // Sleeping here would stall the main thread, so a main-thread caller gets 0 and no wait.
        if (onMainThread()) return 0L
        val started = clock()
        // Each pass sleeps SETTLE_POLL_MS, so the default allows about 35 polls. The total can
        // exceed maxMs by up to one poll step.
        while (pendingStopCount() > 0 && (clock() - started) < maxMs) {
            sleeper(SETTLE_POLL_MS)
        }
        val waited = clock() - started
        if (waited > 0L) log("adv_budget: event=settle | waitedMs=$waited | stillPending=${pendingStopCount()}")
        return waited
    }

    // -- Exhaustion-stuck ----------------------------------------------------

    private var emptyHandedRefusals = 0
    private var firstEmptyHandedAtMs = 0L
    private var lastEmptyHandedAtMs = 0L
    @Volatile private var stuckReport: StuckReport? = null

    /** Snapshot of the stuck state. */
    data class StuckReport(val refusals: Int, val firstAtMs: Long, val suspectedA15Leak: Boolean) {
        /** Operator-facing text. */
        val message: String
            get() =
                "Bluetooth has no free advertising slots, although MeshLive is using none. " +
                    "Other apps or the phone's Bluetooth are holding them" +
                    (if (suspectedA15Leak) " (a known Android 15 fault)" else "") +
                    ". Turn Bluetooth off and on; if it persists, restart the phone."
    }

    /** Outcome of [noteRefused]. */
    data class Verdict(val tooMany: Boolean, val ceiling: Int?, val stuck: Boolean, val suspectedA15Leak: Boolean)

    /** Which roles run and which are dropped for a given capacity. */
    data class Plan(val run: List<AdvertisingSetRole>, val dropped: List<AdvertisingSetRole>)

    /** Current stuck state, or null if clear. No time decay: it holds until a
     *  set is acquired ([acquire]) or an adapter restart clears the ledger. */
    fun stuck(): StuckReport? = stuckReport

    /** Whether advertising while connected works; null = no evidence yet. */
    @Volatile var connectedAdvertising: Boolean? = null
        private set

    /** Records the verdict; logs only when it changes. */
    fun noteConnectedAdvertising(ok: Boolean) {
        if (connectedAdvertising == ok) return
        connectedAdvertising = ok
        log("adv_budget: event=connected_advertising | works=$ok")
    }

    fun addStuckListener(listener: (StuckReport) -> Unit) { stuckListeners.add(listener) }

    // -- Adapter epoch -------------------------------------------------------

    /** Increments on every adapter restart. */
    @Volatile var epoch: Int = 0
        private set

    /**
     * The adapter restarted: ALL sets died with it. Resets ledger, ceiling
     * and stuck state.
     */
    fun onAdapterRestarted() {
        // Release callbacks are not invoked because the sets are already gone with the adapter.
        leases.clear()
        pendingStops.clear()
        learnedCeiling = null
        provenSets = 0
        emptyHandedRefusals = 0
        stuckReport = null
        connectedAdvertising = null
        // The probe's last measurement belongs to the adapter that died.
        AdvertisingSetProbe.lastFree = null
        epoch++
        log("adv_budget: event=adapter_restart | epoch=$epoch")
    }

    /** Adapter states OFF, TURNING_OFF and BLE_TURNING_OFF count as a restart. */
    fun onAdapterState(state: Int) {
        when (state) {
            BluetoothAdapter.STATE_OFF,
            BluetoothAdapter.STATE_TURNING_OFF,
            STATE_BLE_TURNING_OFF -> onAdapterRestarted()
        }
    }

    // The default capacity is read from ceiling() at each call, so it includes TTL expiry and the
    // current cap.
    fun plan(requested: List<AdvertisingSetRole>, capacity: Int? = ceiling()): Plan = planFor(requested, capacity)

    // -- Effective ceiling ---------------------------------------------------

    /**
     * The ceiling for new advertising work, or `null` = unknown.
     *
     * It is the smaller of the manual budget cap (when above zero) and the
     * learned ceiling; a learned ceiling older than [CEILING_TTL_MS] is
     * forgotten.
     */
    fun ceiling(): Int? {
        // A budgetCap of zero or less means there is no manual cap.
        val cap = AdvertisingSwitches.budgetCap.takeIf { it > 0 }
        var learned = learnedCeiling
        // A learned ceiling lasts five minutes from the refusal or probe that set it. After that
        // both the field and the local copy are cleared.
        if (learned != null && clock() - learnedAtMs > CEILING_TTL_MS) {
            learnedCeiling = null
            learned = null
        }
        return when {
            learned == null -> cap
            cap == null -> learned
            else -> minOf(learned, cap)
        }
    }

    /** True when the manual budget cap is set and owned plus pending-stop
     *  sets already reach it. */
    fun simulatedRefusal(): Boolean {
        val cap = AdvertisingSwitches.budgetCap
        // Pending stops count against the cap because their slots are not yet free.
        return cap > 0 && leases.size + pendingStopCount() >= cap
    }

    @Volatile private var learnedCeiling: Int? = null
    @Volatile private var learnedAtMs: Long = 0L

    companion object {
        /** SDK level on which refusals may point to the Android 15 leak. */
        const val ANDROID_15_SDK = 35

        /** A learned ceiling older than this is forgotten by [ceiling]. */
        const val CEILING_TTL_MS = 300_000L

        /** How long a requested stop counts as pending without confirmation. */
        const val PENDING_STOP_TTL_MS = 1500L

        /** Default waiting bound for [awaitPendingStops]. */
        const val SETTLE_MAX_MS = 700L
        /** Polling step for [awaitPendingStops]. */
        const val SETTLE_POLL_MS = 20L

        /** Adapter state value for BLE turning off. */
        const val STATE_BLE_TURNING_OFF = 16

        /** Empty-handed refusals after which the tray counts as stuck. */
        const val STUCK_REFUSALS = 2

        val shared: AdvertisingBudget by lazy { AdvertisingBudget() }

        @Volatile private var receiverRegistered = false

        private fun currentThreadIsMain(): Boolean =
            runCatching { Looper.myLooper() == Looper.getMainLooper() }.getOrDefault(false)

        /**
         * Maps the requested roles and a capacity to what runs and what is
         * dropped. Roles are sorted by ordinal; with an unknown capacity
         * everything runs. Otherwise all STABLE roles run and the other roles
         * fill the remaining capacity, keeping one slot free.
         */
        fun planFor(requested: List<AdvertisingSetRole>, capacity: Int?): Plan {
            val sorted = requested.sortedBy { it.ordinal }
            if (capacity == null) return Plan(sorted, emptyList())
            val stable = sorted.filter { it == AdvertisingSetRole.STABLE }
            val dynamic = sorted.filter { it != AdvertisingSetRole.STABLE }
            // One slot is always kept free above the STABLE sets. For example, capacity 4 with one
            // STABLE and three others gives 4 - 1 - 1 = 2, so two others run and one is dropped.
            // The value never goes below 0, and STABLE roles run even when they alone exceed the
            // capacity.
            val free = (capacity - stable.size - 1).coerceAtLeast(0)
            return Plan(stable + dynamic.take(free), dynamic.drop(free))
        }

        /** Registers, once per process, a receiver that feeds adapter state
         *  changes into [shared]. */
        fun registerAdapterEpoch(context: android.content.Context) {
            if (receiverRegistered) return
            receiverRegistered = true
            val receiver = object : android.content.BroadcastReceiver() {
                override fun onReceive(ctx: android.content.Context?, intent: android.content.Intent?) {
                    // The Int.MIN_VALUE default matches no state, so an intent without the extra
                    // changes nothing.
                    if (intent == null || intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
                    shared.onAdapterState(
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE),
                    )
                }
            }
            // Registering on the application context keeps the receiver tied to the process rather
            // than to the calling component.
            context.applicationContext.registerReceiver(
                receiver,
                android.content.IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            )
        }
    }
}
