package com.example.bluetoothtest

import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Process-wide facade for link change rollback. A session-only tracker is always
 * present; the persistent tracker is added once [attach] has been called.
 *
 * The session tracker is gated by [PhySwitches.llGate], the persistent one by
 * [PhySwitches.linkChangeRollback].
 */
object LinkChangeRollbacks {
    /**
     * Session-only tracker: an in-memory store, so nothing survives the process, and only PHY
     * changes are rolled back.
     */
    internal val session = LinkChangeRollback(
        MemoryRollbackStore(),
        epoch = { epochProvider() },
        windowMs = SESSION_WINDOW_MS,
        kinds = setOf(LinkChangeKind.PHY),
        // One hour.
        ttlMs = 3_600_000L,
        log = { line -> runCatching { Log.i("BluetoothVideo", line) } },
    )

    @Volatile
    internal var persistent: LinkChangeRollback? = null

    /** Source of the current epoch; replaceable. Defaults to [defaultEpoch]. */
    @Volatile
    var epochProvider: () -> String = { defaultEpoch() }

    /**
     * Wires the persistent tracker, backed by shared preferences. Until it is
     * called only the session tracker is in effect.
     */
    fun attach(context: Context) {
        // Using the application context keeps this process-wide object from holding on to an
        // activity's context.
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A later call replaces the tracker; the previous one is dropped.
        persistent = LinkChangeRollback(
            store = PreferencesRollbackStore(prefs),
            epoch = { epochProvider() },
            windowMs = PERSISTENT_WINDOW_MS,
            kinds = LinkChangeKind.entries.toSet(),
            log = { line -> runCatching { Log.i("BluetoothVideo", line) } },
        )
    }

    /**
     * Bluetooth was toggled off/on: advances the epoch and clears both trackers.
     */
    fun onBluetoothRestarted() {
        // With the default provider, this changes the epoch seen by both trackers.
        bluetoothRestarts++
        session.clear()
        // Null until attach has run, so only the session tracker is cleared then.
        persistent?.clear()
    }

    fun onLinkLost(peer: String?, changes: List<RecordedChange>, lostAtMs: Long, status: Int, nowMs: Long) {
        // The two gates are independent: turning off linkChangeRollback still lets the session
        // tracker record.
        if (PhySwitches.llGate) session.onLinkLost(peer, changes, lostAtMs, status, nowMs)
        if (!PhySwitches.linkChangeRollback) return
        persistent?.onLinkLost(peer, changes, lostAtMs, status, nowMs)
    }

    fun isDowngraded(peer: String?, kind: LinkChangeKind, nowMs: Long = System.currentTimeMillis()): Boolean {
        // True from either tracker wins; the session tracker is consulted first.
        if (PhySwitches.llGate && session.isDowngraded(peer, kind, nowMs)) return true
        if (!PhySwitches.linkChangeRollback) return false
        return persistent?.isDowngraded(peer, kind, nowMs) ?: false
    }

    /**
     * The MTU cap imposed on [peer] while its MTU change is downgraded, or null.
     */
    fun mtuCap(peer: String?): Int? = if (isDowngraded(peer, LinkChangeKind.MTU)) DOWNGRADED_MTU else null

    const val SESSION_WINDOW_MS = 5_000L

    const val PERSISTENT_WINDOW_MS = 10_000L

    private const val PREFS_NAME = "link_change_rollback"

    /** The MTU used for a peer whose MTU change is downgraded. */
    const val DOWNGRADED_MTU = 185

    /**
     * For example, patch level P after two restarts gives "P:2", so a patch update also starts a
     * new epoch.
     */
    internal fun defaultEpoch(): String = "${Build.VERSION.SECURITY_PATCH}:$bluetoothRestarts"

    /**
     * Number of Bluetooth restarts seen by this process; part of [defaultEpoch].
     */
    @Volatile
    private var bluetoothRestarts = 0
}
