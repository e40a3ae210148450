package com.example.bluetoothtest

import android.os.SystemClock
import android.util.Log

/**
 * The wait for the dropped ACL before launching the retry GATT open, via
 * [GattLinkLifetime.awaitAclDown], bounded by [BOUND_MS] (or
 * [LEGACY_STACK_BOUND_MS] on older stacks, see [boundMs]).
 */
object SetupRetryAclWait {
    /** Bound for newer stacks. */
    const val BOUND_MS = 5_000L
    /** Bound for stacks up to [LEGACY_STACK_MAX_SDK]. */
    const val LEGACY_STACK_BOUND_MS = 1_500L
    /** Highest SDK treated as a legacy stack (API 30). */
    const val LEGACY_STACK_MAX_SDK = 30

    /**
     * Example: SDK 30 gives 1_500 and SDK 31 gives 5_000. await defaults to BOUND_MS, so legacy
     * callers must pass this value in.
     */
    fun boundMs(sdkInt: Int): Long =
        if (sdkInt <= LEGACY_STACK_MAX_SDK) LEGACY_STACK_BOUND_MS else BOUND_MS

    /** @return whether the ACL dropped within the bound. */
    fun await(
        watch: AclDownWatch,
        boundMs: Long = BOUND_MS,
        nowMs: () -> Long = { SystemClock.elapsedRealtime() },
        log: (String) -> Unit = { runCatching { Log.i("BluetoothVideo", it) } },
    ): Boolean {
        // The start time is taken before the wait, so waitedMs covers the whole wait, including a
        // timeout.
        val startedMs = nowMs()
        val dropped = GattLinkLifetime.awaitAclDown(
            watch,
            boundMs,
            true,
            { true },
            nowMs,
            log,
            "setup_retry",
        )
        // This is logged on both outcomes, so a timeout shows waitedMs near boundMs with
        // dropped=false.
        log("BENCHMARK setup_retry_acl_wait: waitedMs=${nowMs() - startedMs} | dropped=$dropped | boundMs=$boundMs")
        return dropped
    }
}
