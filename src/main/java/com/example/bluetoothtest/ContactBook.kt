package com.example.bluetoothtest

import java.io.File
import java.util.Properties

/**
 * Durable contact book, persisted as one sealed properties file through [readSealedProperties] and
 * [writeSealedProperties].
 */
class ContactBook(
    private val file: File,
    private val clock: () -> Long,
    private val maxPending: Int = 20,
    private val cipher: AtRestCipher,
) {
    /**
     * Insertion order is kept, and replacing the value for an existing node keeps that node's
     * original position.
     */
    private val contacts = linkedMapOf<NodeId, StoreForwardContact>()

    init {
        val properties = readSealedProperties(file, cipher)

        // Only ".card" keys start an entry. The other fields are looked up by the same id prefix,
        // so a field without a card is ignored.
        properties.stringPropertyNames().filter { it.endsWith(".card") }.forEach { cardKey ->
            val id = cardKey.removeSuffix(".card")
            try {
                val card = ContactCard.fromText(properties.getProperty(cardKey))
                // A card whose node id does not match its key prefix throws here, and the catch
                // below skips only that entry.
                require(card.nodeId.toString() == id)
                val contact = StoreForwardContact(
                    card = card,
                    state = ContactState.valueOf(properties.getProperty("$id.state", ContactState.PENDING.name)),
                    name = properties.getProperty("$id.name", ""),
                    addedMs = properties.getProperty("$id.addedMs", "0").toLong(),
                    // A missing or unreadable source decodes to MANUAL.
                    source = try {
                        ContactSource.valueOf(properties.getProperty("$id.source", ContactSource.MANUAL.name))
                    } catch (_: Throwable) {
                        ContactSource.MANUAL
                    },
                    // A held change is kept only if it is readable and belongs to the same node.
                    pendingKeyChange = properties.getProperty("$id.pendingCard")?.let {
                        try { ContactCard.fromText(it) }
                        catch (_: Throwable) { null }
                    }?.takeIf { it.nodeId == card.nodeId },
                )
                contacts[card.nodeId] = contact
            } catch (_: Throwable) {
                // An unreadable entry loses one contact, not the whole book.
            }
        }
    }

    val generation: Int
        get() = contactsGeneration

    /**
     * This is only incremented in changed(), so paths that call save() alone leave it unchanged.
     * It is volatile so generation can be read without taking the lock.
     */
    @Volatile
    private var contactsGeneration = 0

    @Synchronized
    fun all(): List<StoreForwardContact> = contacts.values.toList()

    @Synchronized
    fun accepted(): List<StoreForwardContact> =
        contacts.values.filter { it.state == ContactState.ACCEPTED }

    @Synchronized
    operator fun get(node: NodeId): StoreForwardContact? = contacts[node]

    fun pendingKeyChange(node: NodeId): ContactCard? = synchronized(this) {
        contacts[node]?.pendingKeyChange
    }

    @Synchronized
    fun isKnownSender(node: NodeId, mailbox: ByteArray): Boolean {
        val contact = contacts[node] ?: return false
        // contentEquals compares the key bytes, not the array identity. Pending contacts are never
        // known senders, even when their key matches.
        return contact.state == ContactState.ACCEPTED && contact.card.mailboxPublic.contentEquals(mailbox)
    }

    /**
     * The card's own node is excluded, so re-importing a contact with its current key is not
     * counted against itself.
     */
    private fun mailboxHeldByOtherAccepted(card: ContactCard): Boolean =
        contacts.values.any {
            it.state == ContactState.ACCEPTED &&
                it.nodeId != card.nodeId &&
                it.card.mailboxPublic.contentEquals(card.mailboxPublic)
        }

    /**
     * Whether any OTHER book entry, pending included, shares this card's mailbox key.
     */
    private fun mailboxHeldByOther(card: ContactCard): Boolean =
        contacts.values.any {
            it.nodeId != card.nodeId &&
                it.card.mailboxPublic.contentEquals(card.mailboxPublic)
        }

    /**
     * Used when a card becomes ACCEPTED: drops other pending entries sharing its mailbox key.
     */
    private fun dropPendingDuplicates(card: ContactCard) {
        // The filter builds a separate list before removal, so the map is not modified while its
        // values are being iterated.
        contacts.values
            .filter {
                it.state == ContactState.PENDING &&
                    it.nodeId != card.nodeId &&
                    it.card.mailboxPublic.contentEquals(card.mailboxPublic)
            }
            .forEach { contacts.remove(it.nodeId) }
    }

    /** Removes pending entries older than [maxAgeMs] and returns their ids. */
    @Synchronized
    fun prunePending(maxAgeMs: Long): List<NodeId> {
        val now = clock()
        // The age test is strict. With maxAgeMs 1000 and addedMs 5000, the entry survives at now
        // 6000 and is pruned at 6001. Entries loaded without addedMs read as 0 and look maximally
        // old.
        val stale = contacts.values.filter { it.state == ContactState.PENDING && now - it.addedMs > maxAgeMs }
            .map { it.nodeId }
        // The file is rewritten only when something was actually pruned.
        if (stale.isNotEmpty()) {
            stale.forEach { contacts.remove(it) }
            save()
        }
        return stale
    }

    /**
     * Adds or re-imports a card as ACCEPTED.
     *
     * Importing a card for a contact we already hold with a DIFFERENT mailbox key is refused rather
     * than overwriting, as is a card whose mailbox key another accepted contact already uses.
     */
    @Synchronized
    fun addAccepted(card: ContactCard, name: String): StoreForwardContact {
        val existing = contacts[card.nodeId]
        require(existing == null || existing.card.mailboxPublic.contentEquals(card.mailboxPublic)) {
            "This contact already has a different mailbox key"
        }
        // Both checks run before dropPendingDuplicates, so a refused add leaves the book untouched
        // and throws IllegalArgumentException.
        require(!mailboxHeldByOtherAccepted(card)) {
            "Another contact already uses this card's mailbox key"
        }
        dropPendingDuplicates(card)
        // Any held key change is kept.
        val contact = StoreForwardContact(
            card = card,
            state = ContactState.ACCEPTED,
            name = name.ifBlank { existing?.name.orEmpty() },
            // A re-import keeps the original arrival time.
            addedMs = existing?.addedMs ?: clock(),
            // An existing contact keeps its source; a new one is MANUAL.
            source = existing?.source ?: ContactSource.MANUAL,
            pendingKeyChange = existing?.pendingKeyChange,
        )
        contacts[card.nodeId] = contact
        changed()
        return contact
    }

    /**
     * A card arriving over a link is NOT trusted: it lands as a PENDING contact until the user accepts it.
     *
     * Re-offering the same key is a no-op. Re-offering a DIFFERENT key for an existing node is ignored.
     */
    @Synchronized
    fun offerFromLink(card: ContactCard, linkPeer: NodeId): CardOffer {
        // Only the node actually on the link may offer its own card.
        if (card.nodeId != linkPeer) return CardOffer.IDENTITY_MISMATCH
        val existing = contacts[card.nodeId]
        if (existing != null) {
            return if (existing.card.mailboxPublic.contentEquals(card.mailboxPublic)) {
                CardOffer.ALREADY_KNOWN
            } else {
                CardOffer.KEY_CHANGED_IGNORED
            }
        }
        // Two contacts may not share a mailbox key.
        if (mailboxHeldByOther(card)) return CardOffer.MAILBOX_IN_USE
        contacts[card.nodeId] = StoreForwardContact(card, ContactState.PENDING, "", clock())
        // Keep at most maxPending pending entries, dropping the oldest.
        val pending = contacts.values.filter { it.state == ContactState.PENDING }.sortedBy { it.addedMs }
        // Pending entries are sorted oldest first and only the excess is dropped. With maxPending
        // 20 and 21 pending, the single oldest is removed; with 20 or fewer, nothing is.
        pending.take((pending.size - maxPending).coerceAtLeast(0))
            .forEach { contacts.remove(it.nodeId) }
        changed()
        return CardOffer.ADDED_PENDING
    }

    /** Accepts a known contact through the manual lane, optionally renaming it. */
    @Synchronized
    fun accept(node: NodeId, name: String) {
        // An unknown node is ignored without error.
        val existing = contacts[node] ?: return
        require(!mailboxHeldByOtherAccepted(existing.card)) {
            "Another contact already uses this card's mailbox key"
        }
        dropPendingDuplicates(existing.card)
        // Explicit accept IS the manual lane.
        contacts[node] = StoreForwardContact(
            card = existing.card,
            state = ContactState.ACCEPTED,
            name = name.ifBlank { existing.name },
            addedMs = existing.addedMs,
            source = ContactSource.MANUAL,
            pendingKeyChange = existing.pendingKeyChange,
        )
        changed()
    }

    @Synchronized
    fun remove(node: NodeId): Boolean {
        val removed = contacts.remove(node) != null
        if (removed) {
            changed()
        }
        return removed
    }

    /**
     * Classifies a card offered over a link in one locked step:
     *
     *   - same key: a pending entry the directory vouches for is accepted as VERIFIED; otherwise a
     *     newer card refreshes the stored one;
     *   - unseen node + directory hit → ACCEPTED, source VERIFIED;
     *   - unseen node + no hit → PENDING, capped at [maxPending];
     *   - different key for an accepted contact → at most ONE held change; never overwrites a key.
     */
    @Synchronized
    fun offerFromLinkV2(
        card: ContactCard,
        linkPeer: NodeId,
        verified: VerifiedIdentityDirectory?,
    ): CardOffer {
        if (card.nodeId != linkPeer) return CardOffer.IDENTITY_MISMATCH
        // The label is null both when no directory is given and when the directory does not vouch
        // for this identity key.
        val label = verified?.verifiedLabel(card.identityPublicKey)
        return when (val existing = contacts[card.nodeId]) {
            null -> {
                // This return leaves the whole function, not just the when branch, and the book is
                // left unchanged.
                if (mailboxHeldByOther(card)) return CardOffer.MAILBOX_IN_USE
                if (label != null) {
                    contacts[card.nodeId] = StoreForwardContact(
                        card = card,
                        state = ContactState.ACCEPTED,
                        name = label,
                        addedMs = clock(),
                        source = ContactSource.VERIFIED,
                        pendingKeyChange = null,
                    )
                    changed()
                    CardOffer.AUTO_ACCEPTED
                } else {
                    // Without a vouch a first-time arrival stays pending.
                    contacts[card.nodeId] = StoreForwardContact(card, ContactState.PENDING, "", clock())
                    val pending = contacts.values
                        .filter { it.state == ContactState.PENDING }
                        .sortedBy { it.addedMs }
                    pending.take((pending.size - maxPending).coerceAtLeast(0))
                        .forEach { contacts.remove(it.nodeId) }
                    changed()
                    CardOffer.ADDED_PENDING
                }
            }
            else -> when {
                existing.card.mailboxPublic.contentEquals(card.mailboxPublic) -> {
                    // Same mailbox key: a newer card refreshes the stored one; state and source are kept.
                    val newer = card.createdMs > existing.card.createdMs
                    if (existing.state == ContactState.PENDING && label != null) {
                        // A vouched pending entry is accepted as VERIFIED.
                        if (mailboxHeldByOtherAccepted(existing.card)) return CardOffer.MAILBOX_IN_USE
                        dropPendingDuplicates(existing.card)
                        contacts[card.nodeId] = StoreForwardContact(
                            card = if (newer) card else existing.card,
                            state = ContactState.ACCEPTED,
                            name = label.ifBlank { existing.name },
                            addedMs = existing.addedMs,
                            source = ContactSource.VERIFIED,
                            pendingKeyChange = null,
                        )
                        changed()
                        CardOffer.AUTO_ACCEPTED
                    } else {
                        if (newer) {
                            contacts[card.nodeId] = StoreForwardContact(
                                card = card,
                                state = existing.state,
                                name = existing.name,
                                addedMs = existing.addedMs,
                                source = existing.source,
                                pendingKeyChange = existing.pendingKeyChange,
                            )
                            save()
                        }
                        CardOffer.ALREADY_KNOWN
                    }
                }
                // A pending entry offered with a different key is ignored rather than held.
                existing.state != ContactState.ACCEPTED ->
                    // Only accepted contacts hold a key change.
                    CardOffer.KEY_CHANGED_IGNORED
                // A different key that is not strictly newer than the stored card is refused.
                // Equal createdMs also counts as stale.
                card.createdMs <= existing.card.createdMs -> CardOffer.KEY_CHANGED_STALE
                // This check counts pending entries too, so a held change can never reuse a key
                // that any other entry already holds.
                mailboxHeldByOther(card) -> CardOffer.MAILBOX_IN_USE
                else -> {
                    // At most one held change per node; a newer card replaces the held one.
                    val held = existing.pendingKeyChange
                    // If the held change is at least as new as the offer, it is kept and the call
                    // still reports KEY_CHANGED. For example, with a held card created at 500 and
                    // an offer created at 400, nothing changes.
                    if (held != null && held.createdMs >= card.createdMs) {
                        CardOffer.KEY_CHANGED
                    } else {
                        contacts[card.nodeId] = StoreForwardContact(
                            card = existing.card,
                            state = existing.state,
                            name = existing.name,
                            addedMs = existing.addedMs,
                            source = existing.source,
                            pendingKeyChange = card,
                        )
                        changed()
                        CardOffer.KEY_CHANGED
                    }
                }
            }
        }
    }

    /** Accepts the held change: the new card takes the key; name, state and source survive, the hold
     *  is cleared. Returns the superseded card, or null when there is nothing to accept or the new
     *  mailbox key is used by another accepted contact (the hold then stays). */
    @Synchronized
    fun acceptKeyChange(node: NodeId): ContactCard? {
        val existing = contacts[node] ?: return null
        val held = existing.pendingKeyChange ?: return null
        // When the new key is already used by another accepted contact, the hold is left in place
        // and null is returned.
        if (mailboxHeldByOtherAccepted(held)) return null
        contacts[node] = StoreForwardContact(
            card = held,
            state = existing.state,
            name = existing.name,
            addedMs = existing.addedMs,
            source = existing.source,
            pendingKeyChange = null,
        )
        changed()
        return existing.card
    }

    /** Drops the held key change; returns false when there is none. */
    @Synchronized
    fun dismissKeyChange(node: NodeId): Boolean {
        val existing = contacts[node] ?: return false
        if (existing.pendingKeyChange == null) return false
        contacts[node] = StoreForwardContact(
            card = existing.card,
            state = existing.state,
            name = existing.name,
            addedMs = existing.addedMs,
            source = existing.source,
            pendingKeyChange = null,
        )
        changed()
        return true
    }

    /** Result of [reconcileVerified]. [promoted]: PENDING → ACCEPTED(VERIFIED). [demoted]: VERIFIED
     *  contacts removed outright. */
    class Reconciled(val promoted: List<NodeId>, val demoted: List<NodeId>)

    /**
     * Promotes pending entries the directory vouches for, unless their mailbox key is used by another
     * accepted contact; removes VERIFIED contacts the directory no longer vouches for, but only when
     * the directory is readable.
     */
    @Synchronized
    fun reconcileVerified(verified: VerifiedIdentityDirectory): Reconciled {
        val promoted = mutableListOf<NodeId>()
        val demoted = mutableListOf<NodeId>()
        /**
         * The loop works on a snapshot because promoting, dropping duplicates and removing all
         * change the live map during the pass.
         */
        contacts.values.toList().forEach { contact ->
            val label = verified.verifiedLabel(contact.card.identityPublicKey)
            when {
                // A pending entry that shares a mailbox key with one promoted earlier in this pass
                // is now blocked by the accepted check and stays pending.
                contact.state == ContactState.PENDING &&
                    label != null &&
                    !mailboxHeldByOtherAccepted(contact.card) -> {
                    dropPendingDuplicates(contact.card)
                    contacts[contact.nodeId] = StoreForwardContact(
                        card = contact.card,
                        state = ContactState.ACCEPTED,
                        name = label.ifBlank { contact.name },
                        addedMs = contact.addedMs,
                        source = ContactSource.VERIFIED,
                        // Any held key change is kept.
                        pendingKeyChange = contact.pendingKeyChange,
                    )
                    promoted += contact.nodeId
                }
                // Only VERIFIED accepted contacts can be removed here; a MANUAL accepted contact
                // is never demoted, even when the directory has no label for it.
                contact.state == ContactState.ACCEPTED &&
                    contact.source == ContactSource.VERIFIED &&
                    label == null &&
                    verified.readable -> {
                    // An unreadable directory never demotes.
                    contacts.remove(contact.nodeId)
                    demoted += contact.nodeId
                }
            }
        }
        if (promoted.isNotEmpty() || demoted.isNotEmpty()) changed()
        return Reconciled(promoted, demoted)
    }

    private fun changed() {
        // The generation is bumped before the write, so it advances even if saving fails.
        contactsGeneration++
        save()
    }

    private fun save() {
        // Each save rebuilds the whole file from the map, so removed contacts disappear from
        // storage.
        val properties = Properties()
        contacts.values.forEach { contact ->
            val id = contact.nodeId.toString()
            properties.setProperty("$id.card", contact.card.toText())
            properties.setProperty("$id.state", contact.state.name)
            properties.setProperty("$id.name", contact.name)
            properties.setProperty("$id.addedMs", contact.addedMs.toString())
            // Only non-MANUAL sources are written; a missing source loads as MANUAL.
            if (contact.source != ContactSource.MANUAL) {
                // Leaving MANUAL out matches the loader, which reads a missing source as MANUAL.
                properties.setProperty("$id.source", contact.source.name)
            }
            contact.pendingKeyChange?.let { change ->
                properties.setProperty("$id.pendingCard", change.toText())
            }
        }
        writeSealedProperties(file, cipher, properties)
    }
}
