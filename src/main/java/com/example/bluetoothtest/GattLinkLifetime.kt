package com.example.bluetoothtest

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-address GATT link lifetime: pending ACL drops and recent closes that gate a redial, the bounded
 * wait for ACL_DISCONNECTED, and the server-side link hold.
 */
object GattLinkLifetime {
    /** Default bound for [awaitAclDown]. */
    const val ACL_DOWN_WAIT_MS = 2_000L

    /** A close at most this long ago still delays a redial when the ACL wait is switched on. */
    const val RECENT_CLOSE_MS = 3_000L

    /** MAC -> the reason that still expects ACL_DISCONNECTED. */
    private val dropPending = ConcurrentHashMap<String, String>()

    /** MAC -> the time of the most recent noted close. */
    private val lastClosedAtMs = ConcurrentHashMap<String, Long>()

    /** Records that [address] still has to see its ACL drop, for [reason]. */
    fun requireAclDrop(address: String?, reason: String) {
        address?.let { dropPending[it] = reason }
    }

    /** Removes and returns the pending ACL drop reason for [address], if any. */
    fun takeAclDropRequirement(address: String?): String? =
        address?.let { dropPending.remove(it) }

    /**
     * Stores the time that redialWaitReason compares with RECENT_CLOSE_MS. A later close replaces
     * an earlier one, and a null address is ignored.
     */
    fun noteClosed(address: String?, nowMs: Long = SystemClock.elapsedRealtime()) {
        address?.let { lastClosedAtMs[it] = nowMs }
    }

    /**
     * Why a redial to [address] should wait, or null. A pending ACL drop wins and is consumed; otherwise,
     * when [aclWaitOnRedial] is set, a close within [RECENT_CLOSE_MS] gives "recent-close".
     */
    fun redialWaitReason(
        address: String?,
        aclWaitOnRedial: Boolean = GattSwitches.aclWaitOnRedial,
        nowMs: Long = SystemClock.elapsedRealtime()
    ): String? {
        // This consumes the pending drop, so a second call for the same address no longer sees it.
        // It runs before the switch check, so a pending drop delays a redial even when the ACL
        // wait is off.
        val drop = takeAclDropRequirement(address)
        if (drop != null) return drop
        if (!aclWaitOnRedial || address == null) return null
        // An address with no noted close gives null. Example: closed at 10_000 and now 12_500
        // gives 2_500, which is within 3_000, so the result is "recent-close". A negative gap
        // gives null.
        val closedAgo = nowMs - (lastClosedAtMs[address] ?: return null)
        return if (closedAgo in 0..RECENT_CLOSE_MS) "recent-close" else null
    }

    /** Non-consuming check for a pending ACL drop. */
    fun aclDropRequired(address: String?): Boolean = address?.let { dropPending.containsKey(it) } == true

    /**
     * Wait until [watch] reports the ACL going down, up to [timeoutMs], and return whether it did.
     *
     * A link that [stillUp] reports as already down returns at once; a failing [stillUp] counts as up.
     * The watch is released on every path.
     */
    fun awaitAclDown(
        watch: AclDownWatch,
        timeoutMs: Long = ACL_DOWN_WAIT_MS,
        mayBlock: Boolean = true,
        stillUp: () -> Boolean = { true },
        nowMs: () -> Long = { SystemClock.elapsedRealtime() },
        log: (String) -> Unit = { GattResourceRegistry.logQuietly(it) },
        reason: String = "redial"
    ): Boolean {
        // Never block the main thread; log that the wait was skipped.
        if (!mayBlock) {
            watch.release()
            log("GATT link lifetime: ACL wait skipped on the main thread | reason=$reason")
            return false
        }
        val started = nowMs()
        // The clock is read before stillUp runs. A throwing stillUp counts as up, so the wait
        // still happens.
        if (!runCatching(stillUp).getOrDefault(true)) {
            watch.release()
            log("GATT link lifetime: ACL wait | reason=$reason | dropped=true | waitedMs=0 | already down")
            return true
        }
        // A throwing await counts as not dropped. The finally block releases the watch on this
        // path, and a failing release cannot replace the result.
        val dropped = try {
            runCatching { watch.await(timeoutMs) }.getOrDefault(false)
        } finally {
            runCatching { watch.release() }
        }
        log(
            "GATT link lifetime: ACL wait | reason=$reason | dropped=$dropped | " +
                "waitedMs=${nowMs() - started} | boundMs=$timeoutMs"
        )
        return dropped
    }

    /**
     * When [enabled], asks [server] to keep a direct connection to [device] (connect(device, false)).
     * Returns whether the request was attempted; the request's own result is only logged.
     */
    fun holdServerLink(
        server: BluetoothGattServer?,
        device: BluetoothDevice,
        enabled: Boolean = GattSwitches.serverHold,
        log: (String) -> Unit = { GattResourceRegistry.logQuietly(it) }
    ): Boolean {
        if (!enabled || server == null) return false
        // A throwing connect counts as not requested, but the method still returns true because
        // the attempt was made.
        val requested = runCatching { server.connect(device, false) }.getOrDefault(false)
        // Only the last five characters of the address are logged.
        log("GATT link lifetime: server hold | peer=...${device.address.takeLast(5)} | requested=$requested")
        return true
    }

    /**
     * Whether [address] is among the GATT and GATT server connections the manager reports.
     *
     * Fails open to "connected" when the manager cannot be read.
     */
    fun isGattConnected(manager: BluetoothManager?, address: String): Boolean =
        runCatching {
            // A null manager gives empty lists and so false. Only an exception falls back to true.
            val client = manager?.getConnectedDevices(BluetoothProfile.GATT).orEmpty()
            val server = manager?.getConnectedDevices(BluetoothProfile.GATT_SERVER).orEmpty()
            (client + server).any { it.address == address }
        }.getOrDefault(true)
}
