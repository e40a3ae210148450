package com.example.bluetoothtest

import android.content.Context
import android.util.Log

/**
 * Process-wide instrumentation for the dual-role probe. It records when child streams open,
 * receive data and fail, collapses that to a BENCHMARK line, and learns a child-link limit
 * from a PASS. Every call is gated by the enabled provider.
 */
object DualRoleProbes {
    // Expectation: the limit learns only from dual_role results and child failures seen here.
    @Volatile
    private var limit: ChildLinkLimit? = null

    /**
     * Uses a monotonic millisecond clock so wall-clock changes cannot stretch or shrink spans.
     * Logging errors are swallowed.
     */
    private val probe = DualRoleProbe(
        nowMs = { System.nanoTime() / 1_000_000L },
        log = { line ->
            try { Log.i("BluetoothVideo", line) } catch (e: Throwable) {}
        },
        onResult = { result, children -> learn(result, children) },
    )

    /**
     * Read on every call, so events arriving while it is off are lost and probe state stays as it
     * was.
     */
    @Volatile
    private var enabledProvider: () -> Boolean = {
        // Expectation: the probe's on-off comes from the policy's probe classification.
        PhyLinkPolicy.dualRoleProbeLogActive(DeviceFamilyPolicy.switchedOff)
    }

    fun attach(context: Context) {
        // Uses the application context so a passed-in Activity is not retained.
        val prefs = context.applicationContext.getSharedPreferences("child_link_limit", Context.MODE_PRIVATE)
        // Expectation: the cap is tied to the epoch reported by the link rollbacks.
        val epoch = { LinkChangeRollbacks.epochProvider() }
        limit = ChildLinkLimit(PreferencesRollbackStore(prefs), epoch)
    }

    // Expectation: only a dual_role PASS teaches.
    private fun learn(result: DualRoleResult, children: Int) {
        // Before attach, results teach nothing.
        val target = limit ?: return
        // The limit uses wall-clock time, unlike the probe's monotonic clock.
        val now = System.currentTimeMillis()
        if (result == DualRoleResult.PASS) target.recordSuccess(children, now)
    }

    fun summary(): String = if (enabledProvider()) probe.summary() else "dual_role=off"

    /** The learned ceiling on child links, or null before `attach`. */
    fun learnedMaxChildren(): Int? = limit?.learnedMax(System.currentTimeMillis())

    fun onParentUp() { if (enabledProvider()) probe.onParentUp() }
    fun onParentActivity() { if (enabledProvider()) probe.onParentActivity() }
    fun onParentLost() { if (enabledProvider()) probe.onParentLost() }
    fun onChildConnectStarted(child: String?) {
        if (!enabledProvider() || child == null) return
        probe.onChildConnectStarted(child)
    }
    fun onChildConnected(child: String?) {
        if (!enabledProvider() || child == null) return
        probe.onChildConnected(child)
    }
    fun onChildFailed(child: String?, reason: String, openChildren: Int) {
        if (!enabledProvider() || child == null) return
        // The limit also records the failure, using the caller's count rather than the probe's.
        probe.onChildFailed(child, reason)
        // `openChildren` is the concurrency at the moment of the failure.
        limit?.recordFailure(openChildren, System.currentTimeMillis())
    }
    fun onChildData(child: String?, bytes: Int, peerHeard: Boolean) {
        if (!enabledProvider() || child == null) return
        probe.onChildData(child, bytes, peerHeard)
    }
}
