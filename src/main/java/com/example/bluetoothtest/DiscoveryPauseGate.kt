/*
 * Reference-counts requests to pause discovery. Each pause call creates a lease, and while a lease
 * is active every registered pauser is told, or will be told, to pause under that lease's key.
 * Each pauser is told to resume when the lease is released or cleared. Pauser calls run on the
 * Wi-Fi thread through onWifi, either inline or posted, while activeLeases is updated on the
 * caller's thread. The delivered map records which pausers each lease actually reached. Resume
 * therefore goes only to those, and a pauser registered late still gets pauses for leases already
 * active.
 */
package com.example.bluetoothtest

import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

class DiscoveryPauseGate(
    private val scheduler: WifiScheduler,
    private val log: (String) -> Unit,
) {
    private val activeLeases = CopyOnWriteArraySet<DiscoveryPauseLease>()
    /**
     * Identity-keyed sets of the pausers that received pauseDiscovery for each lease; removing a
     * lease's entry on release or clear is what drives its resume calls.
     */
    private val delivered = ConcurrentHashMap<DiscoveryPauseLease, MutableSet<DiscoveryPauser>>()
    private val pausers = CopyOnWriteArrayList<DiscoveryPauser>()
    private val serial = AtomicInteger()

    val paused: Boolean
        get() = activeLeases.isNotEmpty()

    fun register(pauser: DiscoveryPauser) {
        onWifi {
            // Compared by identity, so registering the same object twice neither duplicates it nor
            // pauses it twice; it then catches up on every lease already active.
            if (pausers.none { it === pauser }) pausers.add(pauser)
            activeLeases.toList().forEach { lease -> deliver(lease, listOf(pauser)) }
        }
    }

    fun unregister(pauser: DiscoveryPauser) {
        onWifi {
            pausers.removeAll { it === pauser }
            // Dropping the pauser from every reached set keeps a later release from calling
            // resumeDiscovery on it.
            delivered.values.forEach { it.remove(pauser) }
        }
    }

    fun pause(owner: String): DiscoveryPauseLease {
        val lease = DiscoveryPauseLease(
            owner = owner,
            key = "$owner#${serial.incrementAndGet()}",
            gate = this,
        )
        activeLeases.add(lease)
        // With no pausers the latch opens at once, so awaitPaused does not wait on the Wi-Fi
        // thread.
        if (pausers.isEmpty()) {
            lease.latch.countDown()
            log(WifiLog.upgrade(
                "discovery_pause",
                "step" to "pause",
                "owner" to owner,
                "pausers" to 0,
                "leases" to activeLeases.size,
            ))
            return lease
        }
        onWifi {
            val reached = deliver(lease, pausers.toList())
            if (reached) log(WifiLog.upgrade(
                "discovery_pause",
                "step" to "pause",
                "owner" to owner,
                "pausers" to pausers.size,
                "leases" to activeLeases.size,
            ))
            // Counted down even when the lease was released before delivery, so a waiter wakes and
            // then sees active as false.
            lease.latch.countDown()
        }
        return lease
    }

    private fun deliver(lease: DiscoveryPauseLease, targets: List<DiscoveryPauser>): Boolean {
        val reached = delivered.computeIfAbsent(lease) { Collections.newSetFromMap(IdentityHashMap()) }
        // The lease was released before this block ran, so nothing is paused; an empty set is
        // removed only if it is still the mapped one.
        if (lease !in activeLeases) {
            if (reached.isEmpty()) delivered.remove(lease, reached)
            return false
        }
        targets.forEach { pauser ->
            if (reached.add(pauser)) callPauser(pauser) { it.pauseDiscovery(lease.key) }
        }
        return true
    }

    internal fun isActive(lease: DiscoveryPauseLease): Boolean = lease in activeLeases

    internal fun release(lease: DiscoveryPauseLease) {
        if (!activeLeases.remove(lease)) return
        lease.latch.countDown()
        // No entry means no pauser was reached yet; a still-queued pause block will find the lease
        // inactive in deliver.
        if (!delivered.containsKey(lease)) return
        onWifi {
            val reached = delivered.remove(lease) ?: return@onWifi
            // Filtering the current pausers skips any that unregistered since they were paused.
            pausers.filter { it in reached }.forEach { pauser ->
                callPauser(pauser) { it.resumeDiscovery(lease.key) }
            }
            log(WifiLog.upgrade(
                "discovery_pause",
                "step" to "resume",
                "owner" to lease.owner,
                "pausers" to pausers.size,
                "leases" to activeLeases.size,
            ))
        }
    }

    fun clear() {
        // Snapshot first, so the leases being cleared can still be resumed afterwards.
        val snapshot = activeLeases.toList()
        activeLeases.clear()
        snapshot.forEach { it.latch.countDown() }
        // Pausers already paused for a cleared lease are resumed for that lease.
        onWifi {
            snapshot.forEach { lease ->
                val reached = delivered.remove(lease) ?: return@forEach
                pausers.filter { it in reached }.forEach { pauser ->
                    callPauser(pauser) { it.resumeDiscovery(lease.key) }
                }
            }
        }
        log(WifiLog.upgrade("discovery_pause", "step" to "clear", "pausers" to pausers.size, "leases" to 0))
    }

    private fun callPauser(pauser: DiscoveryPauser, block: (DiscoveryPauser) -> Unit) {
        // A failing pauser is logged and skipped, so the remaining pausers still get the call.
        try { block(pauser) } catch (e: RuntimeException) {
            log(WifiLog.upgrade("discovery_pause", "step" to "error", "reason" to e.javaClass.simpleName))
        }
    }

    private fun onWifi(block: () -> Unit) {
        if (scheduler.isWifiThread()) block() else scheduler.post(block)
    }
}
