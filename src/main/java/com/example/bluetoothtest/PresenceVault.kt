package com.example.bluetoothtest

import java.security.SecureRandom
import java.util.TreeMap

/**
 * The single live owner of persisted presence state.
 *
 * Call sites go through this and never touch [state] directly, so the external invariants are
 * enforced in exactly one place:
 *   * every mutation writes before it is acknowledged, and a failed write leaves memory untouched;
 *   * a real visibility loss both raises the [GenerationFloor] and advances the durable
 *     generation.
 */
@Suppress("TooManyFunctions")
class PresenceVault(
    private val store: PresenceStore,
    private val floor: GenerationFloor,
    // NOSONAR(S2245): the day keys must be unpredictable, which SecureRandom supplies.
    private val random: SecureRandom = SecureRandom(),
    /**
     * Legacy state: the retired generation+key pair. When valid, its generation and key are
     * carried into the new format. Null when there is none.
     */
    private val legacyKey: () -> Pair<Long, ByteArray>? = { null },
    private val onLegacyImported: () -> Unit = {},
    private val clockMs: () -> Long = DiscoveryWallClock::nowMs,
    private val epochSource: () -> Long = { RotatingDiscoveryIds.wallEpoch(clockMs() / 1000) },
) {
    // Null while nothing is loaded, when loading failed, or after a generation change failed to
    // save.
    private var state: PresenceState? = null

    /** True only while a durable, loaded state exists. */
    @get:Synchronized
    val persistent: Boolean get() = state != null

    /**
     * Loads (or first-creates) persisted state. Safe to call repeatedly.
     *
     * Returns whether a usable state now exists. An unreadable file is NOT overwritten.
     */
    @Synchronized
    fun ensureLoaded(): Boolean {
        if (state != null) return true
        when (val loaded = store.load(epochSource)) {
            is PresenceStore.Loaded.Ok -> {
                if (loaded.state.generation < floor.get()) {
                    // The file is older than the floor: start a fresh key one above it, keep the
                    // contacts, and persist before serving.
                    val rebuilt = PresenceState(
                        floor.get() + 1,
                        DayKeyWindow.fresh(epochSource(), ::newKey),
                        loaded.state.contacts,
                    )
                    // The floor is raised before the save. If the save fails, the state stays null
                    // and the next load rebuilds above the raised floor again.
                    floor.raiseTo(rebuilt.generation)
                    loaded.state.zeroise()
                    if (store.save(rebuilt)) {
                        state = rebuilt
                        clearEphemeral()
                    }
                } else {
                    // The migrated format is rewritten, but a failed write does not stop the
                    // loaded state from being served.
                    if (loaded.migrated) store.save(loaded.state)
                    state = loaded.state
                    // Later fallback generations stay above anything this file has held.
                    floor.raiseTo(loaded.state.generation)
                    clearEphemeral()
                    // Drop expired day keys and leases; only persisted when something changed.
                    runCatching { pruneExpiredLocked(epochSource()) }
                }
            }
            // An unreadable file is left in place.
            is PresenceStore.Loaded.Unreadable -> {}
            PresenceStore.Loaded.Missing -> {
                val legacy = legacyKey()
                val epoch = epochSource()
                val migrate = legacy?.takeIf { (gen, key) ->
                    key.size == 32 && gen in maxOf(1L, floor.get())..0xFFFF_FFFFL
                }
                val fresh = if (migrate != null) {
                    PresenceState(
                        migrate.first,
                        DayKeyWindow.migrated(migrate.second, epoch),
                        emptyList(),
                    )
                } else {
                    PresenceState(
                        // One above the floor keeps every generation monotonic.
                        floor.get() + 1,
                        DayKeyWindow.fresh(epoch, ::newKey),
                        emptyList(),
                    )
                }
                // The floor is raised before the save. onLegacyImported runs only after the new
                // file is written, so a failed save keeps the legacy key in its slot.
                floor.raiseTo(fresh.generation)
                if (store.save(fresh)) {
                    state = fresh
                    clearEphemeral()
                    // Only once the file exists may the legacy key leave its slot.
                    if (legacy != null) onLegacyImported()
                }
            }
        }
        // Forced because blocked peers may have been queued while nothing was loaded.
        if (state != null) reconcileBlockedIfPending(force = true)
        return state != null
    }

    /**
     * Records that these peers' visibility must be revoked, and attempts it now. The attempt is
     * retried later while it stays pending.
     */
    @Synchronized
    fun requestBlockedReconcile(source: () -> Set<NodeId>?) {
        blockedPeopleSource = source
        blockedReconcilePending = true
        ensureLoaded()
        reconcileBlockedIfPending(force = true)
    }

    @get:Synchronized
    val blockedReconcileOutstanding: Boolean get() = blockedReconcilePending

    private fun reconcileBlockedIfPending(force: Boolean) {
        // The reconcilingBlocked flag stops re-entry. revokeForBlocked calls ensureLoaded, which
        // ends by calling back into this method, and the monitor is reentrant on the same thread.
        if (!blockedReconcilePending || reconcilingBlocked || state == null) return
        val now = clockMs()
        // A negative elapsed time means the clock went back, and it allows a retry. With the last
        // attempt at 10_000, a call at 12_000 is skipped and one at 9_000 proceeds.
        if (!force && lastBlockedAttemptMs != 0L) {
            val elapsed = now - lastBlockedAttemptMs
            if (elapsed in 0 until AUTO_RETRY_MS) return
        }
        lastBlockedAttemptMs = now
        // The attempt time is already recorded. A missing or throwing source leaves the reconcile
        // pending until the next retry, 5 s later.
        val blocked = runCatching { blockedPeopleSource?.invoke() }.getOrNull() ?: return
        reconcilingBlocked = true
        try {
            for (nodeId in blocked) revokeForBlocked(nodeId, failClosedWhenUnreadable = false)
            // Pending is cleared only after the loop finishes. An exception from a revoke leaves
            // it set.
            blockedReconcilePending = false
        } finally {
            reconcilingBlocked = false
        }
    }

    @Synchronized
    fun generation(): Long = state?.generation ?: maxOf(floor.get(), 1L)

    /**
     * The day key for the day of [idEpoch], or null when that day lies outside the window around
     * [currentEpoch].
     */
    @Synchronized
    fun dayKey(idEpoch: Long, currentEpoch: Long): ByteArray? {
        if (state == null) {
            // Retry loading, but no more often than AUTO_RETRY_MS.
            val now = clockMs()
            // A retry is allowed on the first call, after 5 s, or when the clock went back.
            if (lastAutoRetryMs == 0L || now - lastAutoRetryMs >= AUTO_RETRY_MS || now < lastAutoRetryMs) {
                lastAutoRetryMs = now
                ensureLoaded()
            }
        } else {
            reconcileBlockedIfPending(force = false)
        }
        val day = PresenceLeases.dayOf(idEpoch)
        // A day outside the window returns null before any key is minted.
        if (!DayKeyWindow.contains(currentEpoch, day)) return null

        // Copies are returned, so callers cannot alter or zeroise the stored key.
        state?.dayKeys?.get(day)?.let { return it.copyOf() }
        // Rolling may mint the missing day. If its save fails, the in-memory fallback below is
        // used.
        rollLocked(currentEpoch)
        state?.dayKeys?.get(day)?.let { return it.copyOf() }

        // Without a durable key for the day, serve an in-memory one that lives until restart.
        return ephemeralKey(day, currentEpoch).copyOf()
    }

    /** Mints any missing keys up to [epoch] and prunes expired leases from every contact. */
    @Synchronized
    fun maintain(epoch: Long): Boolean {
        if (epoch < 0) return false
        if (state == null) {
            ensureLoaded()
            if (state == null) {
                // Without a state, ephemeral keys for days before the window are zero-filled and
                // evicted.
                val dead = ephemeral.headMap(DayKeyWindow.firstDay(epoch))
                dead.values.forEach { it.fill(0) }
                dead.clear()
                return false
            }
        }
        val current = state ?: return false
        val dayKeys = DayKeyWindow.roll(current.dayKeys, epoch, ::newKey)
        var contactsChanged = false
        val contacts = current.contacts.map { contact ->
            val lease = contact.presence ?: return@map contact
            val pruned = lease.pruned(epoch)
            // The same instance means nothing was pruned, which avoids a write.
            if (pruned === lease) {
                contact
            } else {
                contactsChanged = true
                contact.copyWith(presence = pruned)
            }
        }
        // Nothing changed, so no write is made and false is returned.
        if (dayKeys === current.dayKeys && !contactsChanged) return false
        val next = PresenceState(current.generation, dayKeys, contacts)
        if (!store.save(next)) return false
        current.zeroise()
        state = next
        return true
    }

    /** First day, last day and number of day keys, or null without a loaded state. */
    @Synchronized
    fun windowInfo(): Triple<Long, Long, Int>? =
        state?.dayKeys?.let { Triple(it.firstKey(), it.lastKey(), it.size) }

    @Synchronized
    fun contact(nodeId: NodeId): PresenceContact? =
        state?.contacts?.firstOrNull { it.nodeId == nodeId }

    /** Every lease currently held for a contact. */
    @Synchronized
    fun leaseHolders(): List<ContactPresence> =
        state?.contacts?.mapNotNull { it.presence } ?: emptyList()

    /** Whether this peer may be shown our presence; false for an unknown peer. */
    @Synchronized
    fun visibleToThem(nodeId: NodeId): Boolean =
        contact(nodeId)?.visibleToThem ?: false

    /** The peer's stored answer, or null when there is none. */
    @Synchronized
    fun answer(nodeId: NodeId): Boolean? = contact(nodeId)?.answer

    @Synchronized
    fun canDeliver(nodeId: NodeId): Boolean =
        state != null && visibleToThem(nodeId)

    @Synchronized
    fun contactCount(): Int = state?.contacts?.size ?: 0

    /**
     * Checks the answer and [stillVerified], rolls the keys, records the delivery and builds the
     * lease under ONE acquisition of the monitor, so a revocation cannot land in between.
     */
    @Synchronized
    fun deliverLease(
        nodeId: NodeId,
        epoch: Long,
        stillVerified: () -> Boolean,
    ): DiscoveryExchange.PresenceLease? {
        // Only an explicit false answer refuses delivery. A peer with no answer yet is served.
        if (state == null || answer(nodeId) == false || !stillVerified()) return null
        // Keys are rolled and persisted first. The delivery is then recorded before the lease is
        // built, so a later hide sees this peer holding the current generation.
        if (!rollLocked(epoch)) return null
        if (!recordDelivered(nodeId)) return null
        val s = state ?: return null
        return PresenceLeases.delivery(s.dayKeys, s.generation, epoch)
    }

    /** Records that this peer was handed the current generation. */
    @Synchronized
    fun recordDelivered(nodeId: NodeId): Boolean = mutate { s ->
        PresenceState(
            s.generation,
            s.dayKeys,
            s.contacts.upsert(nodeId) { it.copyWith(delivered = s.generation) },
        )
    }

    /** Stores what a peer just told us, MERGED against what we know of them. */
    @Synchronized
    fun storeLease(
        nodeId: NodeId,
        lease: DiscoveryExchange.PresenceLease,
        myEpoch: Long,
        nowMs: Long,
    ): Boolean {
        val current = contact(nodeId)?.presence
        val received = ContactPresence.receive(current, nodeId.toByteArray(), lease, myEpoch, nowMs)
        // The same instance means the lease brought nothing new, so nothing is stored.
        if (received === current) return false
        val pruned = received.pruned(myEpoch)
        return mutate { s ->
            PresenceState(
                s.generation,
                s.dayKeys,
                s.contacts.upsert(nodeId) { it.copyWith(presence = pruned) },
            )
        }
    }

    /**
     * Stores the user's answer for this peer. Hiding from a peer that holds the current
     * generation advances the generation.
     */
    @Synchronized
    fun setVisible(nodeId: NodeId, visible: Boolean): Boolean {
        // With no state, hiding fails closed by raising the floor, while showing does nothing.
        val current = state ?: return failClosed(!visible)
        val existing = current.contacts.firstOrNull { it.nodeId == nodeId }
        // Storing the same answer again is a no-op. An unknown peer has a null answer, so it
        // proceeds.
        if (existing?.answer == visible) return false
        // This is computed before the answer is stored. Only a peer holding the current generation
        // forces a new one.
        val revoke = !visible && existing != null && existing.deliveredGeneration == current.generation
        val answer = { s: PresenceState ->
            PresenceState(
                s.generation,
                s.dayKeys,
                s.contacts.upsert(nodeId) { it.copyWith(visible = visible, answered = true) },
            )
        }
        val stored = mutate(answer)
        if (!revoke) return false
        val revoked = bump()
        // A hide whose write failed still revokes (fails closed) and is written again onto the
        // new generation, so that generation's lease is not delivered to the peer.
        if (!stored) mutate(answer)
        return revoked
    }

    /** Revokes visibility for a blocked peer that holds the current generation. */
    @Synchronized
    fun revokeForBlocked(nodeId: NodeId, failClosedWhenUnreadable: Boolean = true): Boolean {
        ensureLoaded()
        val current = state
        if (current == null) {
            // Without a readable state a prior delivery cannot be ruled out, so fail closed when
            // asked to.
            return failClosedWhenUnreadable && failClosed(true)
        }
        val contact = current.contacts.firstOrNull { it.nodeId == nodeId }
            ?: return false
        // A peer holding an older generation cannot use the current keys, so there is nothing to
        // revoke.
        if (contact.deliveredGeneration != current.generation) return false
        // setVisible stores the hide and advances the generation.
        return setVisible(nodeId, false)
    }

    /**
     * Removes a contact. A contact this key reached revokes it by advancing the generation. A
     * contact handed a lease from an older key is removed without advancing the generation.
     */
    @Synchronized
    fun forget(nodeId: NodeId): Boolean {
        val current = state ?: return failClosed(true)
        val existing = current.contacts.firstOrNull { it.nodeId == nodeId } ?: return false
        val revoke = existing.deliveredGeneration == current.generation
        // Advance the generation before removing the contact.
        val revoked = if (revoke) bump() else false
        mutate { s -> PresenceState(s.generation, s.dayKeys, s.contacts.filterNot { it.nodeId == nodeId }) }
        return revoked
    }

    /**
     * Drops every contact not in [verified]. If one of them holds the current generation, the
     * generation is advanced first.
     *
     * No-op while the vault is unavailable.
     *
     * @return Whether the generation was advanced.
     */
    @Synchronized
    fun reconcile(verified: Set<NodeId>): Boolean {
        val current = state ?: return false
        val gone = current.contacts.filter { it.nodeId !in verified }
        if (gone.isEmpty()) return false

        val netLoss = gone.any { it.deliveredGeneration == current.generation }
        val revoked = if (netLoss) bump() else false
        mutate { s -> PresenceState(s.generation, s.dayKeys, s.contacts.filter { it.nodeId in verified }) }
        return revoked
    }

    @Synchronized
    fun resetContacts(): Boolean {
        val current = state ?: return failClosed(true)
        val netLoss = current.contacts.any { it.deliveredGeneration == current.generation }
        val revoked = if (netLoss) bump() else false
        mutate { s -> PresenceState(s.generation, s.dayKeys, emptyList()) }
        return revoked
    }

    /** Raises the floor and mints a fresh, strictly higher generation. */
    @Synchronized
    fun bump(): Boolean {
        val current = state ?: return failClosed(true)
        // The new generation is one above both the floor and the current generation. With floor 9
        // and generation 7, it is 10.
        val gen = maxOf(floor.get(), current.generation) + 1
        floor.raiseTo(gen)
        val next = PresenceState(gen, DayKeyWindow.fresh(epochSource(), ::newKey), current.contacts)
        // The old keys are zeroised before the save, so a failed save cannot fall back to them.
        // The state drops to null instead, and true is still returned because the floor has moved.
        current.zeroise()
        if (store.save(next)) {
            state = next
        } else {
            // While unloaded, generation() reports the floor and dayKey serves ephemeral keys.
            state = null
            clearEphemeral()
        }
        return true
    }

    @Synchronized
    fun resetKey(): Boolean {
        // A corrupt file is reset with the floor raised, then a fresh state is created.
        if (state == null) {
            // Only a corrupt file is reset. Any other unreadable cause falls through to bump,
            // which fails closed.
            val corrupt = store.load(epochSource) as? PresenceStore.Loaded.Unreadable
            if (corrupt?.cause == StoreUnreadableCause.CORRUPT_FILE) {
                // Raised before the reset so the recreated state lands above any generation in the
                // discarded file.
                floor.raiseTo(floor.get() + 1)
                if (store.reset()) {
                    clearEphemeral()
                    // The load result is ignored. True means the floor advanced.
                    ensureLoaded()
                    return true
                }
            }
        }
        return bump()
    }

    /** Raises the floor without fabricating a generation when no durable state exists yet. */
    private fun failClosed(netLoss: Boolean): Boolean {
        if (!netLoss) return false
        floor.raiseTo(floor.get() + 1)
        clearEphemeral()
        return true
    }

    /**
     * Moves to [generation] with fresh day keys when it is above the current generation; the
     * floor is raised either way.
     */
    @Synchronized
    fun adoptGeneration(generation: Long): Boolean {
        // The floor is raised first, even when there is no state or the generation is not newer.
        floor.raiseTo(generation)
        val current = state ?: run {
            clearEphemeral()
            return false
        }
        if (generation <= current.generation) return false
        val next = PresenceState(generation, DayKeyWindow.fresh(epochSource(), ::newKey), current.contacts)
        current.zeroise()
        if (store.save(next)) {
            state = next
            return true
        }
        // The current keys were zeroised before the save, so a failed save cannot keep them.
        state = null
        return false
    }

    /** Removes the persisted state and clears every key held in memory. */
    @Synchronized
    fun wipe(): Boolean {
        val removed = store.reset()
        if (removed) {
            state?.zeroise()
            state = null
            clearEphemeral()
        }
        return removed
    }

    /**
     * Drops day keys and leases lapsed as of [epoch]. Returns whether a changed state was
     * persisted; false when nothing changed or the write failed.
     */
    private fun pruneExpiredLocked(epoch: Long): Boolean {
        if (epoch < 0) return false
        val current = state ?: return false
        val first = DayKeyWindow.firstDay(epoch)
        val dayKeys = current.dayKeys.filter { it.key >= first }
        // When every day key has expired, maintain mints a fresh window instead of persisting an
        // empty one.
        if (dayKeys.isEmpty()) return maintain(epoch)

        var contactsChanged = false
        val contacts = current.contacts.map { contact ->
            val lease = contact.presence ?: return@map contact
            val pruned = lease.pruned(epoch)
            if (pruned === lease) contact else {
                contactsChanged = true
                contact.copyWith(presence = pruned)
            }
        }
        // filter always builds a new map, so change is detected by size.
        if (dayKeys.size == current.dayKeys.size && !contactsChanged) return false

        val next = PresenceState(current.generation, dayKeys, contacts)
        if (!store.save(next)) return false
        current.zeroise()
        state = next
        return true
    }

    private fun rollLocked(epoch: Long): Boolean {
        val current = state ?: return false
        val dayKeys = DayKeyWindow.roll(current.dayKeys, epoch, ::newKey)
        // The same instance means no day was missing. That counts as success without a write.
        if (dayKeys === current.dayKeys) return true
        val next = PresenceState(current.generation, dayKeys, current.contacts)
        if (!store.save(next)) return false
        current.zeroise()
        state = next
        return true
    }

    private fun mutate(change: (PresenceState) -> PresenceState): Boolean {
        val current = state ?: return false // an unloaded vault must not change anything
        val next = try {
            change(current)
        } catch (e: IllegalArgumentException) {
            return false
        }
        if (!store.save(next)) return false
        // The zeroise happens only after a successful save, so a failed write leaves memory
        // untouched.
        current.zeroise()
        state = next
        return true
    }

    /**
     * Adds or replaces a contact. Adding beyond 1024 contacts throws [IllegalArgumentException],
     * which [mutate] turns into a refused change.
     */
    private fun List<PresenceContact>.upsert(
        nodeId: NodeId,
        change: (PresenceContact) -> PresenceContact,
    ): List<PresenceContact> {
        val index = indexOfFirst { it.nodeId == nodeId }
        return if (index >= 0) toMutableList().also { it[index] = change(this[index]) }
        else {
            // The cap applies only to new contacts. Replacing one when the list is full still
            // succeeds.
            require(size < 1024) { "Too many presence contacts" }
            this + change(PresenceContact(nodeId))
        }
    }

    private fun PresenceContact.copyWith(
        visible: Boolean = visibleToThem,
        delivered: Long = deliveredGeneration,
        presence: ContactPresence? = this.presence,
        answered: Boolean = this.answered,
    ) = PresenceContact(nodeId, visible, delivered, presence, answered)

    // In-memory day keys served while no durable state is available.
    private val ephemeral = TreeMap<Long, ByteArray>()
    private var blockedPeopleSource: (() -> Set<NodeId>?)? = null
    private var blockedReconcilePending = false
    private var reconcilingBlocked = false
    private var lastBlockedAttemptMs = 0L
    private var lastAutoRetryMs = 0L

    private fun ephemeralKey(day: Long, epoch: Long): ByteArray {
        // Days before the window start are zero-filled and evicted. A day's key is reused until
        // cleared.
        val dead = ephemeral.headMap(DayKeyWindow.firstDay(epoch))
        dead.values.forEach { it.fill(0) }
        dead.clear()
        return ephemeral.getOrPut(day) { newKey() }
    }

    private fun clearEphemeral() {
        // Ephemeral keys are dropped whenever a durable state appears or the generation fails
        // closed.
        ephemeral.values.forEach { it.fill(0) }
        ephemeral.clear()
    }

    // 32 fresh random bytes per key.
    private fun newKey(): ByteArray = ByteArray(32).also(random::nextBytes)

    private companion object {
        // Minimum gap between automatic retries.
        const val AUTO_RETRY_MS = 5_000L
    }
}
