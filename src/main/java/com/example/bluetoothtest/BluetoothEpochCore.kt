package com.example.bluetoothtest

import android.os.SystemClock
import kotlin.collections.ArrayDeque
import kotlin.random.Random

/**
 * Adapter-state relay, kept free of Android types (the timer is the injected
 * seam) so the re-arm sequencing can be driven by a virtual clock. Every
 * adapter transition is forwarded into [onState]; registered consumers get an
 * off-edge callback per off episode and an on-edge callback, after randomized,
 * capped backoff, when the adapter returns.
 *
 * Epoch bumps on every turn-on, and a pending on-edge only materializes if the
 * epoch is still the one it was scheduled under and the adapter has not gone
 * off again in the meantime: off always wins. Off-edge consumers fire in
 * reverse registration order (teardown-shaped); on-edge in registration order
 * (re-arm).
 */
class BluetoothEpochCore(
    private val timer: ScanTimer,
    private val random: Random = Random.Default,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    private val log: (String) -> Unit = {},
) {
    private class Consumer(val onOff: () -> Unit, val onOn: () -> Unit)

    // Insertion-ordered: on-edge delivers in this order and off-edge in reverse. Re-registering an
    // existing name replaces its callbacks but keeps its original position.
    private val consumers = LinkedHashMap<String, Consumer>()
    private var state = STATE_UNKNOWN
    private var down = false
    // Set when an off-edge is delivered and cleared only when the on-edge fires. An off→on→off
    // before the timer fires therefore delivers no second off-edge and records no second off
    // episode.
    private var consumersDown = false
    private var cancelOn: (() -> Unit)? = null
    @Volatile
    var epoch: Int = 0
        private set
    // Timestamps of scheduled on-callback rebuilds in the trailing minute; the
    // delay backs off with their count.
    private val rebuilds = ArrayDeque<Long>()
    // Off-episode timestamps in the trailing minute, for the crash-loop signal.
    private val offTimes = ArrayDeque<Long>()

    /** Number of off episodes in the trailing minute; surfaced read-only in telemetry. */
    @Volatile
    var recentOffEpisodes: Int = 0
        private set

    /** Clock time of the last adapter state change, for heartbeat signals. */
    @Volatile
    var lastStateChangeMs: Long = -1L
        private set

    // recentOffEpisodes is recomputed only at an off episode, so this flag keeps its last value
    // until the next one.
    val crashLoopSuspected: Boolean
        get() = recentOffEpisodes >= CRASH_LOOP_EPISODES

    /**
     * A recovery is pending once the adapter has gone down and its on-edge
     * rebuild has not delivered yet (or the on-edge is merely scheduled):
     * re-registering link machinery in this window would rebuild on a dead
     * adapter. Also set by [seed] so a service re-created mid-outage adopts the
     * condition instead of waiting out a transition it never saw.
     */
    val recoveryPending: Boolean
        @Synchronized get() = down || cancelOn != null

    @Synchronized
    fun register(name: String, onOff: () -> Unit, onOn: () -> Unit) {
        consumers[name] = Consumer(onOff, onOn)
    }

    @Synchronized
    fun unregister(name: String) {
        consumers.remove(name)
    }

    /**
     * Adopt the condition that already exists at construction: a service
     * re-created mid-outage has been off before it ever saw a callback. No
     * callbacks fire; seeding is about who rebuilds, not about edges that did
     * not happen. Must run before the first [onState] delivery.
     */
    @Synchronized
    fun seed(initialState: Int) {
        state = initialState
        // A seeded outage never produces an off-edge, because the next off-ish state finds down
        // already true. The next ON still bumps the epoch and schedules an on-edge.
        down = initialState == STATE_OFF ||
            initialState == STATE_TURNING_ON || initialState == STATE_TURNING_OFF
    }

    fun onState(newState: Int) {
        // The transition runs under the lock, and callbacks run outside it so a slow consumer does
        // not block other threads. runCatching keeps one throwing consumer from skipping the rest.
        val offFire = synchronized(this) { transition(newState) } ?: return
        log("bluetooth_epoch: event=off | state=$newState | epoch=$epoch | consumers=${offFire.size}")
        offFire.forEach { runCatching { it.onOff() } }
    }

    /** A non-null return is an off-edge's consumer list to deliver, outside the lock. */
    private fun transition(newState: Int): List<Consumer>? {
        when (newState) {
            STATE_OFF, STATE_TURNING_ON, STATE_TURNING_OFF -> {
                if (newState == state) return null  // repeated off-ish state: no second edge
                state = newState
                lastStateChangeMs = clock()
                // Any scheduled on-edge is cancelled here, so an off arriving before the timer
                // suppresses it.
                cancelOn?.invoke()
                cancelOn = null
                val edge = !down
                down = true
                if (edge && !consumersDown) {
                    consumersDown = true
                    noteOffEpisode()
                    // A snapshot, so register/unregister calls made during delivery do not affect
                    // this iteration.
                    return consumers.values.toList().asReversed()
                }
            }
            STATE_ON -> {
                if (newState == state) return null  // repeated ON must not bump the epoch
                val wasDown = down
                state = newState
                lastStateChangeMs = clock()
                // With state UNKNOWN, or seeded without a down state, ON only records the state:
                // no epoch bump, no on-edge.
                if (!wasDown) return null  // first ON after startup is not a re-arm
                down = false
                epoch++
                scheduleOn(epoch)
            }
            STATE_BLE_ON, STATE_BLE_TURNING_ON, STATE_BLE_TURNING_OFF -> Unit // BLE-only transitions are ignored
        }
        return null
    }

    private fun noteOffEpisode() {
        val now = clock()
        offTimes.addLast(now)
        // Entries exactly 60,000 ms old are kept, and only those older are dropped.
        while (offTimes.isNotEmpty() && now - offTimes.first() > 60_000L) {
            offTimes.removeFirst()
        }
        recentOffEpisodes = offTimes.size
        if (recentOffEpisodes >= CRASH_LOOP_EPISODES) {
            log("bluetooth_epoch: event=crash_loop_suspected | offEpisodesLastMinute=$recentOffEpisodes | epoch=$epoch")
        }
    }

    // Ladder: 0.5 s, 1 s, 2 s, 4 s, capped 8 s, plus jitter.
    internal fun rebuildDelayMs(rebuildsInLastMinute: Int, jitterMs: Long): Long =
        (BASE_DELAY_MS shl rebuildsInLastMinute.coerceIn(0, 5)).coerceAtMost(MAX_DELAY_MS) + jitterMs

    private fun scheduleOn(forEpoch: Int) {
        val now = clock()
        // The count is taken before adding this rebuild, so the first one in a minute uses the 500
        // ms base. Jitter is 0..250 ms inclusive, since nextLong's upper bound is exclusive.
        while (rebuilds.isNotEmpty() && now - rebuilds.first() > 60_000L) rebuilds.removeFirst()
        val delayMs = rebuildDelayMs(rebuilds.size, random.nextLong(0, JITTER_MS + 1))
        rebuilds.addLast(now)
        // Runs inside transition's lock, so cancelOn is assigned before any off can read it.
        cancelOn = timer.schedule(delayMs) {
            val onFire = synchronized(this) {
                // Off wins the race: a newer epoch, or the adapter off again by the
                // time the timer fires, swallows this pending on-edge.
                if (epoch != forEpoch || state != STATE_ON) return@schedule
                cancelOn = null
                // Re-enables off-edge delivery for the next off episode.
                consumersDown = false
                consumers.values.toList()
            }
            log("bluetooth_epoch: event=on | epoch=$forEpoch | delayMs=$delayMs | consumers=${onFire.size}")
            onFire.forEach { runCatching { it.onOn() } }
        }
    }

    companion object {
        const val STATE_OFF = 10
        const val STATE_TURNING_ON = 11
        const val STATE_ON = 12
        const val STATE_TURNING_OFF = 13
        const val STATE_BLE_ON = 15
        const val STATE_BLE_TURNING_ON = 14
        const val STATE_BLE_TURNING_OFF = 16
        const val STATE_UNKNOWN = -1

        const val BASE_DELAY_MS = 500L
        const val MAX_DELAY_MS = 8_000L
        const val JITTER_MS = 250L

        /** Off-edges in the trailing minute that promote "crash loop suspected". */
        const val CRASH_LOOP_EPISODES = 3
    }
}
