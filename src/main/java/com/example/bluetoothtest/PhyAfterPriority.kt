package com.example.bluetoothtest

import android.bluetooth.BluetoothGatt
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds work submitted after a connection-priority request until the reported connection interval has
 * settled into the requested window, or until [boundMs] has elapsed.
 */
class PhyAfterPriority(
    private val link: String,
    private val schedule: (delayMs: Long, task: () -> Unit) -> Unit,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit,
    private val enabled: () -> Boolean = { DebugTunables.phyAfterPriority },
    private val boundMs: Long = BOUND_MS,
    private val gapMs: Long = GAP_MS,
) {

    private class Held(
        val label: String,
        val sinceMs: Long,
        val isActive: () -> Boolean,
        val action: () -> Unit,
    ) {
        /**
         * A held item can be ended by a settling report, the bound timer or a newer submit. This
         * flag lets only the first of them log, and only a settle or bound release can run the
         * action.
         */
        val done = AtomicBoolean(false)
    }

    private var window: LePriorityParameters? = null
    private var lastUnits = UNSET
    // Tells an interval reported after the latest request apart from one left over from before it.
    private var reportedSinceRequest = false
    private var held: Held? = null

    /** Records the requested window; reports received before it no longer count as settled. */
    @Synchronized
    fun onPriorityRequested(parameters: LePriorityParameters) {
        window = parameters
        reportedSinceRequest = false
    }

    /**
     * Records a successful interval report and, once it has settled into the requested window, releases
     * the held work after [gapMs].
     */
    fun onConnectionUpdated(status: Int, intervalUnits: Int) {
        val hold = synchronized(this) {
            // This return is from the inline lambda, so it exits the method: failed or
            // non-positive reports change nothing.
            if (status != BluetoothGatt.GATT_SUCCESS || intervalUnits <= 0) return
            lastUnits = intervalUnits
            reportedSinceRequest = true
            val current = held ?: return
            val target = window ?: return
            if (!settled(target, intervalUnits, reportedSinceRequest = true)) return
            // Cleared under the lock so that a later submit does not treat this work as
            // superseded.
            held = null
            current
        }
        // Scheduled outside the lock, so the action never runs while this monitor is held.
        schedule(gapMs) { release(hold, reason = "settled") }
    }

    /**
     * Runs [action] immediately when there is nothing to wait for. Otherwise it is held, replacing any
     * earlier held work. [isActive] is evaluated when the wait ends, so a caller that is no longer active
     * does not run [action].
     */
    fun submit(label: String, isActive: () -> Boolean, action: () -> Unit) {
        var superseded: Held? = null
        val hold = synchronized(this) {
            val target = window
            // Runs at once when disabled, when no priority was requested, when no interval has
            // been reported yet, or when the interval has already settled.
            if (!enabled() || target == null || lastUnits <= 0 ||
                settled(target, lastUnits, reportedSinceRequest = reportedSinceRequest)
            ) {
                null
            } else {
                // Superseded work is only marked done and logged; its action never runs.
                superseded = held
                Held(label, nowMs(), isActive, action).also { held = it }
            }
        }
        superseded?.let { previous ->
            if (previous.done.compareAndSet(false, true)) {
                log(
                    "BENCHMARK phy_after_priority: link=$link | event=release | " +
                        "label=${previous.label} | reason=superseded"
                )
            }
        }
        if (hold == null) {
            action()
            return
        }
        val target = window
        log(
            "BENCHMARK phy_after_priority: link=$link | event=hold | label=$label | " +
                "lastMs=${"%.2f".format(Locale.ROOT, lastUnits * 1.25)} | " +
                "windowMs=${"%.2f".format(Locale.ROOT, target?.minIntervalMs ?: 0.0)}-" +
                "${"%.2f".format(Locale.ROOT, target?.maxIntervalMs ?: 0.0)} | " +
                "boundMs=$boundMs"
        )
        // The bound timer always fires. After a settle release, done makes it a no-op, and the
        // identity check leaves newer held work in place.
        schedule(boundMs) {
            synchronized(this) {
                if (held === hold) held = null
            }
            release(hold, reason = "bound")
        }
    }

    private fun release(hold: Held, reason: String) {
        if (!hold.done.compareAndSet(false, true)) return
        // An isActive that throws counts as inactive: the action is skipped and the log says
        // "inactive".
        val active = runCatching { hold.isActive() }.getOrDefault(false)
        val lastMs = synchronized(this) { lastUnits * 1.25 }
        log(
            "BENCHMARK phy_after_priority: link=$link | event=release | label=${hold.label} | " +
                "reason=${if (active) reason else "inactive"} | waitedMs=${nowMs() - hold.sinceMs} | " +
                "lastMs=${"%.2f".format(Locale.ROOT, lastMs)}"
        )
        if (active) hold.action()
    }

    companion object {

        private const val UNSET = -1

        /** Longest time work is held. */
        const val BOUND_MS = 1_500L

        /** Delay between the settling report and running the held work. */
        const val GAP_MS = 100L

        /**
         * An interval within the requested window counts, as does one above it once a report has arrived
         * since the request.
         */
        internal fun settled(target: LePriorityParameters, lastUnits: Int, reportedSinceRequest: Boolean): Boolean =
            lastUnits in target.minIntervalUnits..target.maxIntervalUnits ||
                (lastUnits > target.maxIntervalUnits && reportedSinceRequest)
    }
}
