/*
 * Keeps the local ledger of Wi-Fi claims. It tracks NDP slots by owner string, with at most one
 * untrusted slot that a trusted reservation can evict when capacity is full. It also tracks a
 * single direct-group owner, the hops with live 2.4 GHz paths, and a fault counter that sets a
 * pause deadline. Mutable collections are guarded by this instance's monitor. Eviction callbacks
 * and release listeners run after the lock is dropped, because each public method hands its state
 * change to a separate @Synchronized helper.
 */
package com.example.bluetoothtest

import java.util.concurrent.CopyOnWriteArrayList

class WifiLedger(private val clock: () -> Long) {

    /**
     * Timestamps from clock of recent local faults, oldest first.
     */
    private val faults = ArrayDeque<Long>()

    /**
     * Owners currently holding an NDP slot; its size is ndpReserved and is what capacity is
     * checked against.
     */
    private val ndpOwners = LinkedHashSet<String>()

    /**
     * Hops whose authenticated peers want a slot; while this is non-empty, an untrusted owner may
     * not take the last free slot.
     */
    private val authenticatedWants = HashSet<String>()

    /**
     * Copy-on-write, so notifyReleased can iterate without the lock while listeners are added or
     * removed.
     */
    private val releaseListeners = CopyOnWriteArrayList<(String) -> Unit>()

    private val band24Paths = HashSet<String>()

    /**
     * The single untrusted owner, which is also present in ndpOwners; null when there is none.
     */
    private var untrusted: String? = null

    private var untrustedPreempt: (() -> Unit)? = null

    /**
     * Only ever raised by recordLocalFault; callers compare it against the current time.
     */
    @Volatile var pauseUntilMs: Long = 0L
        private set

    @Volatile var observedMaxNdp: Int? = null
        private set

    /**
     * Returns true only on the call that trips the pause. With a limit of 3 and a one-hour window,
     * faults at 0, 10 and 20 minutes pause until minute 80, and the count restarts empty.
     */
    @Synchronized
    fun recordLocalFault(kind: String): Boolean {
        val now = clock()
        // Drop faults that fell out of the counting window.
        while (faults.isNotEmpty() && now - faults.first() >= WifiLimits.LOCAL_FAULT_WINDOW_MS) {
            faults.removeFirst()
        }
        faults.addLast(now)
        if (faults.size < WifiLimits.LOCAL_FAULT_LIMIT) {
            return false
        }
        pauseUntilMs = now + WifiLimits.LOCAL_FAULT_PAUSE_MS
        faults.clear()
        return true
    }

    /**
     * While true, reserveDirect refuses with BUSY_AWARE.
     */
    @Volatile var awareHeld: Boolean = false

    @Volatile private var directOwner: String? = null

    /**
     * While true, releaseAllClaims leaves directOwner in place.
     */
    @Volatile var directQuarantined: Boolean = false

    @Volatile var lastReleaseMs: Long = 0L

    @Volatile var foreignDirectGroup: Boolean = false

    @Volatile var otherClientAtAttach: Boolean? = null

    @Volatile var band24PathLive: Boolean = false
        private set

    val ndpReserved: Int
        @Synchronized get() = ndpOwners.size

    val untrustedCount: Int
        @Synchronized get() = if (untrusted != null) 1 else 0

    /**
     * Also true when a foreign group exists and nobody here owns one.
     */
    val directGroupActive: Boolean get() = directOwner != null || foreignDirectGroup

    /**
     * Example at capacity 2 with trusted A and untrusted U: reserving B evicts U, runs U's preempt
     * callback and returns true. With A and B both trusted, reserving C returns false.
     */
    fun reserveNdp(owner: String, capacity: Int): Boolean {
        val (ok, preempted) = reserveLocked(owner, capacity)
        // The evicted untrusted owner's callback runs outside the lock.
        if (preempted != null) {
            runCatching { preempted() }
        }
        return ok
    }

    @Synchronized
    private fun reserveLocked(owner: String, capacity: Int): Pair<Boolean, (() -> Unit)?> {
        // A repeat reservation is a no-op and never evicts anyone.
        if (ndpOwners.contains(owner)) {
            return true to null
        }
        var preempted: (() -> Unit)? = null
        if (ndpOwners.size >= capacity) {
            // At capacity: only an untrusted reservation may be evicted.
            val pending = untrusted ?: return false to null
            // The evicted slot is reused by owner, so the set size stays at capacity.
            ndpOwners.remove(pending)
            preempted = untrustedPreempt
            untrusted = null
            untrustedPreempt = null
        }
        ndpOwners.add(owner)
        return true to preempted
    }

    /**
     * Listeners hear only about owners that actually held a slot.
     */
    fun releaseNdp(owner: String): Boolean {
        val removed = releaseLocked(owner)
        if (removed) {
            notifyReleased(owner)
        }
        return removed
    }

    @Synchronized
    private fun releaseLocked(owner: String): Boolean {
        // Clearing the marker lets a new untrusted reservation succeed later.
        if (owner == untrusted) {
            untrusted = null
            untrustedPreempt = null
        }
        return ndpOwners.remove(owner)
    }

    /**
     * The preempt callback is stored, not run here. Example at capacity 4 with a pending
     * authenticated want: 3 held leaves 1 free and is refused, while 2 held is allowed.
     */
    @Synchronized
    fun reserveUntrustedNdp(owner: String, capacity: Int, preempt: () -> Unit): Boolean {
        if (untrusted != null) {
            return false
        }
        if (ndpOwners.size >= capacity) {
            return false
        }
        // Keep the last free slot for authenticated peers that want one.
        if (capacity - ndpOwners.size <= 1 && authenticatedWants.isNotEmpty()) {
            return false
        }
        ndpOwners.add(owner)
        untrusted = owner
        untrustedPreempt = preempt
        return true
    }

    /**
     * The owner keeps its slot but can no longer be evicted.
     */
    @Synchronized
    fun trustNdp(owner: String) {
        if (owner == untrusted) {
            untrusted = null
            untrustedPreempt = null
        }
    }

    fun setAuthenticatedWant(hop: String, wants: Boolean) {
        synchronized(this) {
            if (wants) {
                authenticatedWants.add(hop)
            } else {
                authenticatedWants.remove(hop)
            }
        }
    }

    fun addNdpReleaseListener(listener: (String) -> Unit) {
        releaseListeners.add(listener)
    }

    fun removeNdpReleaseListener(listener: (String) -> Unit) {
        releaseListeners.remove(listener)
    }

    private fun notifyReleased(owner: String) {
        for (listener in releaseListeners) {
            // A throwing listener does not stop the rest from being notified.
            runCatching { listener(owner) }
        }
    }

    /**
     * Keeps the lowest active count seen at a refusal: 3 then 2 gives 2, and a later 4 leaves it
     * at 2. Counts below 1 are ignored.
     */
    @Synchronized
    fun noteNdpRefusedWhileActive(active: Int) {
        if (active < 1) {
            return
        }
        observedMaxNdp = minOf(observedMaxNdp ?: Int.MAX_VALUE, active)
    }

    /**
     * The order of checks picks the reason: foreign first, then own (even for the same owner),
     * then aware.
     */
    @Synchronized
    fun reserveDirect(owner: String): DirectReserve = when {
        foreignDirectGroup -> DirectReserve.BUSY_FOREIGN
        directOwner != null -> DirectReserve.BUSY_OWN
        awareHeld -> DirectReserve.BUSY_AWARE
        else -> {
            directOwner = owner
            DirectReserve.OK
        }
    }

    @Synchronized
    fun releaseDirect(owner: String) {
        if (directOwner == owner) {
            directOwner = null
        }
    }

    /**
     * Sends one notification with ALL_OWNERS, and only if some NDP slot was held.
     */
    fun releaseAllClaims() {
        if (releaseAllLocked()) {
            notifyReleased(ALL_OWNERS)
        }
    }

    @Synchronized
    private fun releaseAllLocked(): Boolean {
        val hadNdp = ndpOwners.isNotEmpty()
        ndpOwners.clear()
        untrusted = null
        untrustedPreempt = null
        if (!directQuarantined) {
            directOwner = null
        }
        band24Paths.clear()
        band24PathLive = false
        return hadNdp
    }

    fun setBand24Path(hop: String, live: Boolean) {
        synchronized(this) {
            if (live) {
                band24Paths.add(hop)
            } else {
                band24Paths.remove(hop)
            }
            band24PathLive = band24Paths.isNotEmpty()
        }
    }

    companion object {
        const val ALL_OWNERS = "*"
    }
}
