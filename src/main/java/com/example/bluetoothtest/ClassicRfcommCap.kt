package com.example.bluetoothtest

import android.bluetooth.BluetoothSocket

/**
 * Admission cap for outbound Classic RFCOMM connects, counted in distinct open
 * peers. Three modes: enforce (refuse with [ClassicCapacityException]),
 * measure-only (log what would be refused), or off. Both refusals emit a
 * `BENCHMARK` line.
 *
 * A candidate that is already an open peer is always admitted, so extra links
 * to a held peer do not count against the cap.
 */
object ClassicRfcommCap {
    /** Classic admission state. */
    val peers = ClassicRfcommPeers()

    /**
     * The effective cap for a policy, or 0 (off) when the policy declares no
     * Classic cap. Negative configured values also read as 0.
     */
    fun capFor(policy: ResolvedDevicePolicy, configured: Int): Int {
        // Only device-wide effects (no component) count, and the first one found wins. Its
        // maxPeers is not read here: the policy only turns the cap on, and the configured switch
        // supplies the number.
        val cap =
            policy.active
                .filter { it.component == null }
                .flatMap { it.effects }
                .filterIsInstance<ClassicRfcommPeerCap>()
                .firstOrNull()
        // A configured value of -3 gives 0, so enforcement is off.
        return if (cap == null) 0 else configured.coerceAtLeast(0)
    }

    /** Evaluated on every call, so policy and switch changes apply immediately. */
    fun currentCap(): Int = capFor(CocPolicy.current(), CocSwitches.classicRfcommCap)

    /** The policy's declared peer limit, used for measure-only logging; 0 when none is declared. */
    fun watchCap(policy: ResolvedDevicePolicy = CocPolicy.current()): Int {
        val cap =
            policy.active
                .filter { it.component == null }
                .flatMap { it.effects }
                .filterIsInstance<ClassicRfcommPeerCap>()
                .firstOrNull()
        // This uses the effect's own maxPeers, unlike capFor, so measure-only logging still works
        // when the switch is 0.
        return cap?.maxPeers ?: 0
    }

    /**
     * Admission for an outbound connect. Call before opening. When no cap is
     * enforced, the request always proceeds and a would-be refusal is only logged.
     */
    @Throws(ClassicCapacityException::class)
    fun admitOrThrow(
        candidates: Collection<String>,
        cap: Int = currentCap(),
        watchCap: Int = watchCap(),
        log: (String) -> Unit = {},
    ) {
        // Zero or less means measure-only or off. This branch never throws.
        if (cap <= 0) {
            // admit records nothing; only note adds peers, so the measure-only check changes no
            // state beyond pruning.
            if (watchCap > 0 && !peers.admit(candidates, watchCap)) {
                log(
                    "BENCHMARK classic_rfcomm_cap: log_only would_refuse | " +
                        "openPeers=${peers.openPeerCount()} | cap=$watchCap | " +
                        "candidates=${candidates.size} | enforced=false"
                )
            }
            return
        }
        if (!peers.admit(candidates, cap)) {
            // The count is read once so the log line and the exception report the same value.
            val open = peers.openPeerCount()
            log(
                "BENCHMARK classic_rfcomm_cap: refused | openPeers=$open | cap=$cap | " +
                    "candidates=${candidates.size} | enforced=true"
            )
            throw ClassicCapacityException(open, cap)
        }
    }

    /** Record a connected socket's peer; it counts while the socket stays connected. */
    fun note(socket: BluetoothSocket) {
        // When the address cannot be read, nothing is recorded and the link never counts toward
        // the cap.
        val address = runCatching { socket.remoteDevice.address }.getOrNull() ?: return
        // The connection check runs again on every later prune.
        peers.note(address) { socket.isConnected }
    }
}
