package com.example.bluetoothtest

import android.os.SystemClock

/**
 * Thread-safe registry of active BLE scans with an explicit enumerable
 * state, so any stoppage can find and resume the right scans.
 */
class ScanRegistryImpl(
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    class Entry(
        val name: String,
        val stop: () -> Unit,
        val start: () -> Unit,
        val renewable: Boolean,
        @Volatile var startedAtMs: Long,
        /**
         * Whether this scan can be recreated at a Bluetooth-ON edge.
         */
        val restartable: Boolean = true,
    ) {
        @Volatile var state: ScanState = ScanState.RUNNING
    }

    private val entries = LinkedHashMap<String, Entry>()

    /**
     * Set by the host to mirror registry emptiness: fires true on the 0->1
     * registration and false on the 1->0 teardown (last scan stopped).
     * Invoked while the registry lock is held.
     */
    @Volatile var onOccupancyChanged: ((holdsAny: Boolean) -> Unit)? = null

    @Volatile var activeSinceMs: Long = 0L
        private set

    @Synchronized
    fun register(
        name: String,
        stop: () -> Unit,
        start: () -> Unit,
        renewable: Boolean = true,
        restartable: Boolean = true,
    ) {
        // Captured before the insert, so replacing the only entry under its own name never fires
        // the 0->1 edge.
        val wasEmpty = entries.isEmpty()
        val now = clock()
        // Registering an existing name replaces its Entry; any older Entry reference then fails
        // the identity checks in pause() and resume().
        entries[name] = Entry(
            name = name, stop = stop, start = start,
            renewable = renewable, startedAtMs = now, restartable = restartable,
        )
        if (wasEmpty) {
            activeSinceMs = now
            onOccupancyChanged?.invoke(true)
        }
    }

    @Synchronized
    fun unregister(name: String) {
        // An unknown name returns here, so no false 1->0 edge fires.
        if (entries.remove(name) == null) return
        if (entries.isEmpty()) {
            activeSinceMs = 0L
            onOccupancyChanged?.invoke(false)
        }
    }

    /** Mark a scan PAUSED so it's tried again on the next resume.
     *  Runs under the registry lock. */
    @Synchronized
    fun markPausedAgain(name: String) {
        entries[name]?.let { it.state = ScanState.PAUSED }
    }

    /**
     * Stamp the start time of a (re)built scan.
     * No-op for an unregistered name.
     */
    @Synchronized
    fun markStarted(name: String) {
        entries[name]?.let { it.startedAtMs = clock() }
    }

    @get:Synchronized
    val size: Int get() = entries.size

    @Synchronized
    fun names(): List<String> = entries.keys.toList()

    @Synchronized
    fun state(name: String): ScanState? = entries[name]?.state

    /**
     * RUNNING entries. [renewableOnly] narrows to renewable scans.
     * `hasTimedRunning()` covers the non-renewable side.
     */
    @Synchronized
    fun running(renewableOnly: Boolean = false): List<Entry> =
        entries.values.filter {
            it.state == ScanState.RUNNING && (!renewableOnly || it.renewable)
        }

    @Synchronized
    fun hasTimedRunning(): Boolean =
        entries.values.any { !it.renewable && it.state == ScanState.RUNNING }

    @Synchronized
    fun oldestRunningAgeMs(): Long {
        val oldest = entries.values
            .filter { it.state == ScanState.RUNNING }
            .minOfOrNull { it.startedAtMs } ?: return 0L
        // Clamped so the age is never negative; with no RUNNING entry the result is 0.
        return (clock() - oldest).coerceAtLeast(0L)
    }

    /**
     * Snapshot the decision [BluetoothOnRecoveryPolicy] makes for each
     * registered scanner at an adapter-OFF to ON recovery edge. [onEdgeMs]
     * is a single timestamp captured once per edge (not per scanner) so
     * every decision evaluates the same instant.
     *
     * Locking: held under the registry lock so the enumeration is consistent
     * with concurrent mutations.
     */
    @Synchronized
    fun planBluetoothOn(
        onEdgeMs: Long,
    ): List<Pair<Entry, BluetoothOnDecision>> = entries.values.map { entry ->
        entry to BluetoothOnRecoveryPolicy.scanner(
            entry.state,
            entry.restartable,
            entry.startedAtMs,
            onEdgeMs,
        )
    }

    fun recoverAfterBluetoothOn(
        onEdgeMs: Long,
        report: (String, BluetoothOnDecision) -> Unit = { _, _ -> },
    ) {
        val plan = planBluetoothOn(onEdgeMs)
        // Only RUNNING entries are stopped here; entries already PAUSED need no stop and are
        // picked up by resume() below.
        val restart = plan
            .filter { (entry, decision) -> decision.restart && entry.state == ScanState.RUNNING }
            .map { (entry, _) -> entry }
        // Order matters: stop first, report, then resume() with no list, which restarts every
        // PAUSED entry, not only those just paused.
        pause(restart)
        plan.forEach { (entry, decision) -> report(entry.name, decision) }
        resume()
    }

    /**
     * Pause callbacks for [list]. The state change runs under the registry
     * lock; the stop call itself runs outside it.
     *
     * Identity-revalidates under the registry lock so an Entry removed and
     * recreated under the same name is skipped rather than stopped. Only a
     * RUNNING entry is paused.
     */
    fun pause(list: List<Entry>) {
        for (entry in list) {
            val stop = synchronized(this) {
                // Reference equality skips an Entry that was replaced under the same name since
                // the list was built.
                if (this.entries[entry.name] === entry && entry.state == ScanState.RUNNING) {
                    entry.state = ScanState.PAUSED
                    entry.stop
                } else {
                    null
                }
            } ?: continue
            // The state is already PAUSED, so a throwing stop still gets retried on resume;
            // runCatching keeps one failure from skipping the remaining entries.
            runCatching { stop() }
        }
    }

    /**
     * Restart scans that paused. [candidates] = the entries to consider;
     * null = "resume everything paused".
     * Selection runs under the registry lock; start calls run outside it.
     */
    fun resume(candidates: List<Entry>? = null) {
        val toStart = synchronized(this) {
            val pool = candidates ?: entries.values.toList()
            // Only entries still registered under their name and still PAUSED.
            val paused = pool.filter { entries[it.name] === it && it.state == ScanState.PAUSED }
            paused.forEach {
                it.state = ScanState.RUNNING
                // Stamped before start() runs, so a start that throws still counts as RUNNING from
                // this instant.
                it.startedAtMs = clock()
            }
            paused
        }
        // A failing start stays RUNNING and is not retried by a later resume.
        toStart.forEach { entry -> runCatching { entry.start() } }
    }

    /** Terminal stop: mark everything HALTED, then stop the ones that
     *  were running. Returns the count stopped.
     *  No-op if already empty/HALTED. */
    fun stopAll(): Int {
        val toStop = synchronized(this) {
            // PAUSED entries are halted too but not stopped again, since their stop already ran;
            // HALTED is never picked by resume().
            val live = entries.values.filter { it.state != ScanState.HALTED }
            val running = live.filter { it.state == ScanState.RUNNING }
            live.forEach { it.state = ScanState.HALTED }
            running
        }
        toStop.forEach { runCatching { it.stop() } }
        // Counts only entries that were RUNNING, so a second call returns 0.
        return toStop.size
    }
}
