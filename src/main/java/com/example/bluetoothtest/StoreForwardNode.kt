package com.example.bluetoothtest

import java.io.File
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArraySet

class StoreForwardNode(
    val nodeId: NodeId,
    private val identity: SigningIdentity?,
    val mailbox: MailboxKey,
    val store: BundleStore,
    val contacts: ContactBook,
    val archive: MessageArchive,
    val ledger: NeighborLedger,
    val limits: StoreForwardLimits = StoreForwardLimits(),
    val clock: () -> Long = System::currentTimeMillis,
    /** Whether opening a message answers it with a receipt. */
    val receiptsEnabled: Boolean = true,
    private val random: SecureRandom = SecureRandom(),
    messagingV2: MessagingV2Setup? = null,
    root: File? = null,
    cipher: AtRestCipher? = null,
) {

    @Volatile
    private var cachedCard: ContactCard? = null

    /**
     * Directory of verified identities: consulted for trust, v2 card offers
     * and contact reconciliation. Null until assigned.
     */
    @Volatile
    var verifiedDirectory: VerifiedIdentityDirectory? = null

    /**
     * This map is only touched inside the synchronized pairSecret.
     */
    private val pairSecrets = HashMap<String, ByteArray>()

    /** Open link sessions. */
    private val sessions = CopyOnWriteArraySet<StoreForwardLinkSession>()

    /**
     * The messaging v2 engine, when configured; null means v1 only. It needs a
     * storage root and a cipher.
     */
    val v2: MessagingV2Engine? = messagingV2?.let {
        // Configuring v2 without a root or a cipher fails construction with
        // IllegalArgumentException.
        requireNotNull(root) { "Messaging v2 needs a storage root" }
        requireNotNull(cipher) { "Messaging v2 needs a cipher" }
        // The engine receives this node while it is still being constructed. Members declared
        // below this property, such as completionListeners, are not yet initialized. Neither is
        // verifiedDirectory, which open() assigns only after construction.
        MessagingV2Engine(this, root, cipher, it.limits, clock, it.random, it.freeSpace)
    }

    /** This device's card; created once and cached. */
    val ownCard: ContactCard
        get() {
            // This is double-checked locking. The volatile read serves the common case without a
            // lock, and the re-check under the lock ensures that only one card is ever created.
            val existing = cachedCard
            if (existing != null) return existing
            synchronized(this) {
                cachedCard?.let { return it }
                val local = requireNotNull(identity) { "No signing identity" }
                val card = ContactCard.create(local, mailbox, clock())
                cachedCard = card
                return card
            }
        }

    internal fun registerSession(session: StoreForwardLinkSession) {
        sessions.add(session)
    }

    internal fun unregisterSession(session: StoreForwardLinkSession) {
        sessions.remove(session)
    }

    /** Open chat (v2) sessions. */
    fun chatSessions(): List<StoreForwardLinkSession> = sessions.filter { it.isChat }

    /** True while a chat (v2) session to this peer is open. */
    fun chatSessionActive(peer: NodeId): Boolean = sessions.any { it.isChat && it.peerId == peer }

    /** True while any store-and-forward session to this peer is open, chat or courier. */
    fun exchangeRunning(peer: NodeId): Boolean = sessions.any { it.peerId == peer }

    /** Observers of completions on any link. */
    private val completionListeners =
        java.util.concurrent.CopyOnWriteArrayList<(NodeId, StoreForwardCompletion) -> Unit>()

    fun addCompletionListener(listener: (NodeId, StoreForwardCompletion) -> Unit) {
        completionListeners.add(listener)
    }

    fun removeCompletionListener(listener: (NodeId, StoreForwardCompletion) -> Unit) {
        completionListeners.remove(listener)
    }

    internal fun notifyCompletion(peer: NodeId, completion: StoreForwardCompletion) {
        // Each listener runs inside runCatching, so a throwing listener does not stop the others.
        for (listener in completionListeners) runCatching { listener(peer, completion) }
    }

    /** New local bundle: have every open session reconsider its offer. */
    fun notifyNewBundles() {
        sessions.forEach { it.offerNewBundles() }
    }

    /** Cancels these bundles on every open session. */
    fun cancelBundles(ids: List<ByteArray>) {
        sessions.forEach { session -> ids.forEach { session.cancelBundle(it) } }
    }

    /**
     * A peer that may receive our own outbound traffic: an accepted contact,
     * or a node the verified identity directory proves.
     */
    fun isTrustedPeer(peer: NodeId): Boolean {
        val contact = contacts.get(peer)
        if (contact?.state == ContactState.ACCEPTED) return true
        return verifiedDirectory?.isVerifiedNode(peer) == true
    }

    /**
     * Card reception from a link: with messaging v2 on, the card goes through
     * [ContactBook.offerFromLinkV2] with the verified directory; otherwise
     * through [ContactBook.offerFromLink].
     */
    fun onCardFromLink(card: ContactCard, peer: NodeId): CardOffer =
        if (v2 != null) contacts.offerFromLinkV2(card, peer, verifiedDirectory)
        else contacts.offerFromLink(card, peer)

    /**
     * Reconciles contacts with the verified directory: demoted peers are
     * removed, bundles pending a promoted peer are opened and their
     * completions returned. No effect without a directory or the v2 engine.
     */
    fun reconcileContacts(): List<StoreForwardCompletion> {
        // The volatile directory is read once, so the whole reconciliation uses one directory.
        val directory = verifiedDirectory ?: return emptyList()
        if (v2 == null) return emptyList()
        val changed = contacts.reconcileVerified(directory)
        for (demoted in changed.demoted) removeContact(demoted)
        return changed.promoted.flatMap(::openPendingFrom)
    }

    /** Asks every open session to pull now. */
    fun pullNow() {
        sessions.forEach { it.pullNow() }
    }

    /**
     * Admission limits for a link session with this peer: the contact tier
     * for a v2 contact on a v2 session, the neighbor limits otherwise.
     */
    fun tierFor(peer: NodeId, v2Active: Boolean): AdmissionTier {
        val engine = v2
        return if (v2Active && engine != null) {
            // Contact-tier bundle counts allow messages plus receipts, but each sender may only
            // use the message share. For example, 50 messages + 50 receipts gives dailyBundles 100
            // and senderDailyBundles 50.
            if (engine.isContact(peer)) AdmissionTier(
                sessionBytes = engine.limits.contactSessionBytes,
                dailyBytes = engine.limits.contactDailyBytes,
                dailyBundles = engine.limits.contactDailyMessages + engine.limits.contactDailyReceipts,
                senderDailyBundles = engine.limits.contactDailyMessages,
                sessionBytesOut = engine.limits.contactSessionBytes,
                dailyBytesOut = engine.limits.contactDailyBytes,
                contact = true,
                v2 = true,
            ) else AdmissionTier(
                sessionBytes = limits.sessionBytes,
                dailyBytes = limits.neighborDailyBytes,
                dailyBundles = limits.neighborDailyBundles,
                senderDailyBundles = limits.senderDailyBundles,
                sessionBytesOut = limits.sessionBytesOut,
                dailyBytesOut = limits.neighborDailyBytesOut,
                contact = false,
                v2 = true,
            )
        } else AdmissionTier(
            sessionBytes = limits.sessionBytes,
            dailyBytes = limits.neighborDailyBytes,
            dailyBundles = limits.neighborDailyBundles,
            senderDailyBundles = limits.senderDailyBundles,
            sessionBytesOut = limits.sessionBytesOut,
            dailyBytesOut = limits.neighborDailyBytesOut,
            contact = false,
            v2 = false,
        )
    }

    /**
     * Foreign storage offered to carry other people's traffic: the configured
     * quota minus current foreign usage, and zero when carrying is disabled.
     */
    fun freeForeignBytes(): Long {
        if (!limits.carrierEnabled) return 0L
        // The result is clamped at zero. A 10 MB quota with 12 MB already used offers 0, not -2
        // MB.
        return (limits.foreignQuotaBytes - store.usage(BundleRole.FOREIGN)).coerceAtLeast(0L)
    }

    /** Remaining inbound budget of this peer's neighbor class for today, clamped at zero. */
    fun dailyRemainingBytes(peer: NodeId): Long =
        (limits.neighborDailyBytes - ledger.today(NeighborLedger.neighborKey(peer)).bytesIn)
            .coerceAtLeast(0L)

    /** Pair secrets, cached per contact node and mailbox key. */
    @Synchronized
    fun pairSecret(contact: StoreForwardContact): ByteArray {
        // The key joins the node id and the hex mailbox public key. A contact with a new mailbox
        // key therefore gets a new secret instead of the cached one.
        val key = "${contact.nodeId}${contact.card.mailboxPublic.sfHex()}"
        return pairSecrets.getOrPut(key) {
            StoreForwardTags.pairSecret(mailbox, nodeId, contact.card.mailboxKey, contact.nodeId)
        }
    }

    /** Queues a message for an accepted contact. */
    fun send(contactNode: NodeId, message: BundleMessage, ttlHours: Int = 72): StoredBundle {
        val contact = requireNotNull(contacts.get(contactNode)) { "Unknown contact" }
        require(contact.state == ContactState.ACCEPTED) { "Accept this contact before messaging it" }
        if (contact.keysChanged) {
            // Nothing is sealed to a contact whose keys changed until the new safety number is compared.
            throw MessagingV2KeysChangedException(
                "The contact's keys changed: compare the new safety number first"
            )
        }
        val bundle = StoreForwardSeal.seal(
            message = message,
            sender = mailbox,
            senderNodeId = nodeId,
            recipientMailbox = contact.card.mailboxKey,
            recipientNodeId = contactNode,
            pairSecret = pairSecret(contact),
            nowMs = clock(),
            ttlHours = ttlHours,
            random = random,
        )
        // The bundle is queued before archiving, so the archive entry can use the stored id.
        val stored = store.putOwn(bundle, contactNode, limits)
        // Receipts are queued but never archived.
        if (message.kind != MessageKind.RECEIPT) {
            try {
                // An archive failure rolls back the queued bundle.
                archive.save(
                    ArchivedMessage(stored.idHex, MessageDirection.OUT, contactNode.toString(), clock(), bundle.header.expiryHour, message),
                    limits.archiveQuotaBytes,
                )
            } catch (error: Exception) {
                // The rollback removes the bundle without a tombstone, so the same id is not
                // blocked later.
                store.remove(stored.idHex, null)
                throw error
            }
        }
        return stored
    }

    /**
     * Fresh tag table for a link summary exchange: tag -> accepted contacts
     * sharing it, over the days from fifteen days back to tomorrow.
     */
    fun tagTable(): Map<String, Set<NodeId>> {
        val today = StoreForwardFormat.dayOfHour(StoreForwardFormat.hourOf(clock()))
        // This covers 17 days, fifteen back through tomorrow. For example, today = 100 gives days
        // 85..101, so a contact with an accepted pair yields 17 tags.
        val days = (today - 14 - 1)..(today + 1)
        return buildMap<String, MutableSet<NodeId>> {
            for (contact in contacts.accepted()) {
                val secret = pairSecret(contact)
                for (day in days) {
                    getOrPut(StoreForwardTags.tag(secret, day).sfHex()) { HashSet() }.add(contact.nodeId)
                }
            }
        }
    }

    /**
     * What to offer this peer: own queued bundles addressed to it (or to any
     * carrier when carrying is enabled) and stored foreign bundles that did
     * not come from it. Bulk segments are never offered here; outside
     * [v2Mode] only version 2 bundles are offered.
     */
    fun offers(
        peer: NodeId,
        peerIsCarrier: Boolean,
        v2Mode: Boolean = false,
    ): List<StoredBundle> {
        val nowHour = StoreForwardFormat.hourOf(clock())
        val peerHex = peer.toString()
        // Own bundles to a peer whose keys changed are held back.
        val holdOwn = v2 != null && contacts.get(peer)?.keysChanged == true
        // Offers are ordered by priority class ascending, then by smaller stored size, then by
        // older creation hour.
        return store.all()
            .filter { b ->
                !b.header.isBulk &&
                    (v2Mode || b.header.version == 2) &&
                    b.complete && nowHour < b.storedUntilHour(limits.maxStoreHours) && when (b.role) {
                    BundleRole.OWN -> b.state == BundleState.QUEUED &&
                        (!holdOwn || b.peerNode != peerHex) &&
                        ((b.peerNode == peerHex) || (limits.carrierEnabled && peerIsCarrier))
                    BundleRole.FOREIGN -> limits.carrierEnabled && b.state == BundleState.STORED && b.fromNeighbor != peerHex
                    BundleRole.INBOX -> false
                }
            }
            .sortedWith(
                compareBy(
                    { it.header.priorityClass },
                    { it.header.storedBytes },
                    { it.header.createdHour },
                ),
            )
    }

    fun summaryEntry(bundle: StoredBundle): SummaryEntry = SummaryEntry(
        bundleId = bundle.header.bundleId,
        tag = bundle.header.tags.first(),
        priorityClass = bundle.header.priorityClass,
        expiryHour = bundle.header.expiryHour,
        chunkCount = bundle.chunkCount,
        chunksHeld = bundle.presentCount,
    )

    /** Short digest over the offered bundles and their chunk bitmaps. */
    fun inventoryDigest(offered: List<StoredBundle>): ByteArray {
        var acc = ByteArray(0)
        for (bundle in offered.sortedBy { it.idHex }) {
            acc = acc + bundle.header.bundleId + bundle.bitmap()
        }
        // Bundles are sorted by idHex first, so the caller's list order does not change the
        // digest. The result is the first 8 bytes of the SHA-256 over every id followed by its
        // chunk bitmap.
        return acc.sfSha256().copyOf(8)
    }

    /**
     * Admission decision for one advertised summary entry: resumes a partial
     * bundle, acknowledges one already delivered to this peer, or admits a
     * new one as inbox or foreign within the budgets.
     */
    fun decide(
        entry: SummaryEntry,
        peer: NodeId,
        sessionReserved: Long,
        tags: Map<String, Set<NodeId>>,
        tier: AdmissionTier = tierFor(peer, v2Active = false),
    ): StoreForwardAdmission {
        val nowHour = StoreForwardFormat.hourOf(clock())
        // Priority classes 0..3 are the only ones accepted here. Bulk segments use class 4 and are
        // admitted only through decidePull.
        if (entry.chunkCount !in 1..256) {
            return StoreForwardAdmission.Skip(StoreForwardRefusal.TOO_LARGE)
        }
        if (entry.priorityClass !in 0..3) return StoreForwardAdmission.Skip(StoreForwardRefusal.INVALID)
        // Expiry is tolerated by skewHours. With nowHour = 1000 and skewHours = 2, an expiry of
        // 998 or earlier is refused.
        if (entry.expiryHour <= nowHour - limits.skewHours) {
            return StoreForwardAdmission.Skip(StoreForwardRefusal.EXPIRED)
        }
        val idHex = entry.idHex

        store.get(idHex)?.let { existing ->
            if (existing.complete) return StoreForwardAdmission.Skip(StoreForwardRefusal.HAVE)
            val missing = ChunkBitmap.full(existing.chunkCount).apply { andNot(existing.present) }
            // Each missing chunk is budgeted at 8192 bytes. For example, 3 missing chunks reserve
            // 24576 bytes.
            val resumeBytes = missing.cardinality().toLong() * 8192L
            admitBytes(existing.role, emptySet(), peer, resumeBytes, sessionReserved, entry.tag, newBundle = false, tier = tier)
                ?.let { return it }
            // A resumed inbox bundle reserves its missing bytes like a new one.
            if (tier.v2 && existing.role == BundleRole.INBOX) {
                // The engine is only told about the reservation after the budget checks have
                // admitted it.
                v2?.reserve(existing.idHex, peer, resumeBytes, segmentBulk = false)
            }
            return StoreForwardAdmission.Want(existing.role, emptySet(), acceptNewBundle = false, missing = missing)
        }

        // Already delivered to this very sender: acknowledge instead of downloading.
        if (store.isSeen(idHex) && store.deliveredTag(idHex) == entry.tag.sfHex()) {
            val holders = tags[entry.tag.sfHex()].orEmpty()
            if (peer in holders) return StoreForwardAdmission.AlreadyDelivered(entry.bundleId)
        }
        if (store.isSeen(idHex)) return StoreForwardAdmission.Skip(StoreForwardRefusal.HAVE)

        val recipients = tags[entry.tag.sfHex()].orEmpty()
        // A tag held by any accepted contact makes the bundle INBOX, even when carrying is
        // enabled. Only untagged bundles fall through to FOREIGN.
        val role: BundleRole = when {
            recipients.isNotEmpty() -> BundleRole.INBOX
            limits.carrierEnabled -> BundleRole.FOREIGN
            else -> return StoreForwardAdmission.Skip(StoreForwardRefusal.NOT_FOR_ME)
        }
        admitBytes(role, recipients, peer, entry.maxBytes, sessionReserved, entry.tag, newBundle = true, tier = tier)
            ?.let { return it }

        // v2 inbox bundles check the engine's resources and reserve before acceptance.
        if (tier.v2 && role == BundleRole.INBOX) {
            val engine = v2
            if (engine != null) {
                engine.resourceRefusal(peer, entry.maxBytes, isBulk = false, contact = tier.contact)
                    ?.let { return StoreForwardAdmission.Skip(it) }
            }
            v2?.reserve(entry.idHex, peer, entry.maxBytes, segmentBulk = false)
        }
        // The neighbor's daily bundle count is charged at acceptance.
        ledger.add(NeighborLedger.neighborKey(peer), bundlesIn = 1)
        return StoreForwardAdmission.Want(
            role = role,
            recipientContacts = recipients,
            acceptNewBundle = true,
            missing = ChunkBitmap.full(entry.chunkCount),
        )
    }

    /**
     * Admission decision for a bulk segment pulled from this peer: only a
     * segment the v2 engine expects from it, with the expected chunk count
     * and the bulk priority class, is admitted as inbox.
     */
    fun decidePull(
        entry: SummaryEntry,
        peer: NodeId,
        sessionReserved: Long,
        tier: AdmissionTier,
    ): StoreForwardAdmission {
        val engine = v2 ?: return StoreForwardAdmission.Skip(StoreForwardRefusal.INVALID)
        val nowHour = StoreForwardFormat.hourOf(clock())
        val (record, index) = engine.expectedSegment(entry.idHex, peer)
            ?: return StoreForwardAdmission.Skip(StoreForwardRefusal.NOT_FOR_ME)
        // The segment must match the chunk count the engine recorded for its index and the bulk
        // priority class 4.
        if (entry.chunkCount != record.segmentChunks[index] || entry.priorityClass != 4) {
            return StoreForwardAdmission.Skip(StoreForwardRefusal.INVALID)
        }
        if (entry.expiryHour <= nowHour - limits.skewHours) {
            return StoreForwardAdmission.Skip(StoreForwardRefusal.EXPIRED)
        }

        store.get(entry.idHex)?.let { existing ->
            if (existing.complete) return StoreForwardAdmission.Skip(StoreForwardRefusal.HAVE)
            val missing = ChunkBitmap.full(existing.chunkCount).apply { andNot(existing.present) }
            val resumeBytes = missing.cardinality().toLong() * 8192L
            admitBytes(BundleRole.INBOX, setOf(peer), peer, resumeBytes, sessionReserved, entry.tag, newBundle = false, tier = tier)
                ?.let { return it }
            // Resumed segments reserve only their missing bytes.
            engine.reserve(entry.idHex, peer, resumeBytes, segmentBulk = true)
            return StoreForwardAdmission.Want(BundleRole.INBOX, setOf(peer), acceptNewBundle = false, missing = missing)
        }

        if (store.isSeen(entry.idHex)) return StoreForwardAdmission.Skip(StoreForwardRefusal.HAVE)

        admitBytes(BundleRole.INBOX, setOf(peer), peer, entry.maxBytes, sessionReserved, entry.tag, newBundle = false, tier = tier)
            ?.let { return it }
        engine.resourceRefusal(peer, entry.maxBytes, isBulk = true, contact = tier.contact)
            ?.let { return StoreForwardAdmission.Skip(it) }
        engine.reserve(entry.idHex, peer, entry.maxBytes, segmentBulk = true)
        return StoreForwardAdmission.Want(
            role = BundleRole.INBOX,
            recipientContacts = setOf(peer),
            acceptNewBundle = true,
            missing = ChunkBitmap.full(entry.chunkCount),
        )
    }

    /** Byte and bundle budgets shared by the admission paths; null admits. */
    private fun admitBytes(
        role: BundleRole,
        recipients: Set<NodeId>,
        peer: NodeId,
        bytes: Long,
        sessionReserved: Long,
        tag: ByteArray,
        newBundle: Boolean,
        tier: AdmissionTier,
    ): StoreForwardAdmission.Skip? {
        val neighbor = ledger.today(NeighborLedger.neighborKey(peer))
        // The session budget includes bytes already reserved in this session. For example, 100000
        // reserved + 24576 requested against sessionBytes 120000 is refused with QUOTA.
        if (sessionReserved + bytes > tier.sessionBytes) return StoreForwardAdmission.Skip(StoreForwardRefusal.QUOTA)
        // Today's recorded inbound bytes, the session reservation and this request must together
        // stay within the tier's daily bytes.
        if (neighbor.bytesIn + sessionReserved + bytes > tier.dailyBytes) {
            return StoreForwardAdmission.Skip(StoreForwardRefusal.RATE)
        }
        // Only new bundles count against the daily bundle limit. Resumes are checked on bytes
        // alone.
        if (newBundle && neighbor.bundlesIn >= tier.dailyBundles) {
            return StoreForwardAdmission.Skip(StoreForwardRefusal.RATE)
        }
        when (role) {
            // Our own bundles are never downloaded back, whatever the budgets allow.
            BundleRole.OWN -> return StoreForwardAdmission.Skip(StoreForwardRefusal.HAVE)
            BundleRole.FOREIGN -> if (newBundle) {
                // Per-neighbor and per-tag shares are fractions of the foreign quota. For example,
                // a 100 MB quota with fraction 0.1 gives 10 MB.
                val perNeighbor = (limits.foreignQuotaBytes * limits.foreignPerNeighborFraction).toLong()
                val perTag = (limits.foreignQuotaBytes * limits.foreignPerTagFraction).toLong()
                if (store.foreignUsageFrom(peer.toString()) + bytes > perNeighbor) {
                    return StoreForwardAdmission.Skip(StoreForwardRefusal.QUOTA)
                }
                if (store.foreignUsageForTag(tag) + bytes > perTag) {
                    return StoreForwardAdmission.Skip(StoreForwardRefusal.QUOTA)
                }
                // makeRoomForForeign runs only after both share checks pass.
                if (!store.makeRoomForForeign(bytes, limits)) {
                    return StoreForwardAdmission.Skip(StoreForwardRefusal.QUOTA)
                }
            }
            BundleRole.INBOX -> {
                if (newBundle && recipients.isNotEmpty()) {
                    // Refused only when every candidate sender has used its daily allowance.
                    val allSpent = recipients.all {
                        ledger.today(NeighborLedger.senderKey(it.toString())).bundlesIn >= tier.senderDailyBundles
                    }
                    if (allSpent) return StoreForwardAdmission.Skip(StoreForwardRefusal.RATE)
                }
                // Stored inbox bundles and archived incoming messages share the inbox quota.
                if (newBundle &&
                    store.usage(BundleRole.INBOX) + archive.bytes(MessageDirection.IN) + bytes > limits.inboxQuotaBytes
                ) {
                    return StoreForwardAdmission.Skip(StoreForwardRefusal.QUOTA)
                }
            }
        }
        return null
    }

    /**
     * Begins a receive once the header is framed: the header must match its
     * summary and carry sane times; bulk segments are authorized against the
     * v2 engine, new inbox bundles against their key slot.
     */
    fun beginReceive(
        header: BundleHeader,
        entry: SummaryEntry,
        role: BundleRole,
        peer: NodeId,
        tagContacts: Set<NodeId> = emptySet(),
        tier: AdmissionTier = tierFor(peer, v2Active = false),
    ): StoredBundle {
        val nowHour = StoreForwardFormat.hourOf(clock())
        require(header.bundleId.contentEquals(entry.bundleId)) { "Header does not match the requested bundle" }
        require(
            header.priorityClass == entry.priorityClass &&
                header.expiryHour == entry.expiryHour && header.chunkCount == entry.chunkCount,
        ) { "Header does not match its summary" }
        // Refuse impossible times before they are persisted.
        require(header.createdHour <= nowHour + limits.skewHours) { "Bundle was created in the future" }
        require(header.expiryHour > nowHour - limits.skewHours) { "Bundle has expired" }
        if (header.isBulk) {
            // Bulk segments are checked against bulkTag in authorizeBulk instead of the summarized
            // tag below.
            authorizeBulk(header, peer)
            // Bulk segments are received under the inbox role.
            return store.beginReceive(header, BundleRole.INBOX, peer.toString())
        }
        require(header.tags.any { it.contentEquals(entry.tag) }) { "Header does not carry the summarized tag" }
        // Only a bundle not yet in the store is authorized. A resume skips authorizeInbox, so the
        // sender's daily count is charged once per bundle.
        if (role == BundleRole.INBOX && store.get(header.bundleId.sfHex()) == null) {
            authorizeInbox(header, tagContacts, tier)
        }
        return store.beginReceive(header, role, peer.toString())
    }

    /**
     * A bulk segment is admitted only when the v2 engine expects it from this
     * peer, the peer is an accepted contact and the segment carries the pair's
     * tag for its creation day.
     */
    private fun authorizeBulk(header: BundleHeader, peer: NodeId) {
        val engine = v2 ?: throw StoreForwardRefused(StoreForwardRefusal.INVALID, "Messaging v2 is off")
        val idHex = header.bundleId.sfHex()
        if (engine.expectedSegment(idHex, peer) == null) {
            throw StoreForwardRefused(StoreForwardRefusal.NOT_FOR_ME, "Segment is not listed by an approved download")
        }
        val contact = contacts.get(peer)?.takeIf { it.state == ContactState.ACCEPTED }
            ?: throw StoreForwardRefused(StoreForwardRefusal.NOT_FOR_ME, "Segments come from accepted contacts only")
        // The expected tag is derived from the header's own createdDay, so a segment is only
        // accepted with the pair tag for the day it claims.
        val expected = StoreForwardTags.tag(pairSecret(contact), header.createdDay)
        if (!expected.contentEquals(header.bulkTag)) {
            throw StoreForwardRefused(StoreForwardRefusal.INVALID, "Segment tag is not the pair's tag")
        }
    }

    /**
     * A new inbox bundle is admitted only when its key slot authenticates a
     * known sender that owns the bundle's tag and still has daily allowance;
     * the sender's daily count is charged here.
     */
    private fun authorizeInbox(
        header: BundleHeader, tagContacts: Set<NodeId>, tier: AdmissionTier,
    ) {
        val slot = try {
            StoreForwardSeal.authenticate(
                header, mailbox, nodeId, contacts::isKnownSender,
            )
        } catch (error: IllegalArgumentException) {
            throw StoreForwardRefused(StoreForwardRefusal.INVALID, "Key slot does not authenticate a contact")
        }
        // The content key is not needed for admission: wipe it.
        slot.contentKey.fill(0)
        // An empty tagContacts skips the tag-ownership check. Only the key slot and the sender
        // allowance then apply.
        if (tagContacts.isNotEmpty() && slot.senderNodeId !in tagContacts) {
            throw StoreForwardRefused(StoreForwardRefusal.INVALID, "Sender does not own the bundle's tag")
        }
        val key = NeighborLedger.senderKey(slot.senderNodeId.toString())
        if (ledger.today(key).bundlesIn >= tier.senderDailyBundles) {
            throw StoreForwardRefused(StoreForwardRefusal.RATE, "Sender's daily message allowance is used")
        }
        // This is charged only after every check has passed, so a refused bundle costs the sender
        // nothing.
        ledger.add(key, bundlesIn = 1)
    }

    /**
     * Completion handling: own bundles need nothing, foreign bundles become
     * stored, inbox bundles are opened through [openInbox].
     */
    fun onComplete(bundle: StoredBundle, peer: NodeId): StoreForwardCompletion = when (bundle.role) {
        BundleRole.OWN -> StoreForwardCompletion.Carried
        BundleRole.FOREIGN -> {
            store.update(bundle.idHex, BundleState.STORED)
            StoreForwardCompletion.Carried
        }
        BundleRole.INBOX -> openInbox(bundle)
    }

    /**
     * Opens a complete inbox bundle. The bundle is consumed only once the
     * message is saved in the archive; an archive failure leaves it unopened
     * for a retry.
     */
    fun openInbox(bundle: StoredBundle): StoreForwardCompletion {
        // Version 3 bundles belong to the v2 engine.
        if (bundle.header.version == 3) {
            // With v2 off, a version 3 bundle is left in place as Deferred, so retryUnopened can
            // try it again later.
            return v2?.openInbox(bundle) ?: StoreForwardCompletion.Deferred("Messaging v2 is off")
        }
        val tombstone = limits.tombstoneUntilHour(bundle.header.expiryHour)
        val opened = try {
            StoreForwardSeal.open(bundle.header, store.chunks(bundle.idHex), mailbox, nodeId, contacts::isKnownSender)
        } catch (error: Exception) {
            // Any failure to open removes the bundle with a tombstone until
            // tombstoneUntilHour(expiry), and the completion is Rejected.
            store.remove(bundle.idHex, tombstone)
            return StoreForwardCompletion.Rejected(error.message ?: error::class.java.simpleName)
        }
        // This throws IllegalArgumentException when no contact record exists for the authenticated
        // sender. retryUnopened turns that into a Deferred, and openPendingFrom does not catch it.
        val sender = requireNotNull(contacts.get(opened.senderNodeId))
        if (sender.state != ContactState.ACCEPTED) {
            // The bundle waits for its sender to be accepted.
            store.update(bundle.idHex, BundleState.PENDING_CONTACT, sender.nodeId.toString())
            return StoreForwardCompletion.PendingContact
        }
        // A receipt only moves our own bundle to DELIVERED when that bundle was addressed to the
        // receipt's sender. Receipts are never archived.
        if (opened.message.kind == MessageKind.RECEIPT) {
            // Receipts never surface as chat entries.
            opened.message.replyTo?.sfHex()?.let { original ->
                store.get(original)
                    ?.takeIf { it.role == BundleRole.OWN && it.peerNode == sender.nodeId.toString() }
                    ?.let { store.update(it.idHex, BundleState.DELIVERED) }
            }
            store.markSeen(bundle.idHex, tombstone)
            store.markDelivered(bundle.idHex, bundle.header.tags.first().sfHex())
            store.remove(bundle.idHex, null)
            return StoreForwardCompletion.ReceiptOpened(opened.message.replyTo?.sfHex().orEmpty())
        }
        val fresh = ArchivedMessage(
            bundleIdHex = bundle.idHex,
            direction = MessageDirection.IN,
            peerNode = sender.nodeId.toString(),
            receivedMs = clock(),
            expiryHour = bundle.header.expiryHour,
            message = opened.message,
        )
        // This is read before save, so re-opening an already archived id does not send a second
        // receipt.
        val firstOpen = !archive.contains(bundle.idHex)
        try {
            archive.save(fresh, limits.archiveQuotaBytes)
        } catch (error: Exception) {
            // A storage failure leaves the bundle unopened for a retry.
            store.update(bundle.idHex, BundleState.UNOPENED, sender.nodeId.toString())
            return StoreForwardCompletion.Deferred(error.message ?: error::class.java.simpleName)
        }
        // Only the first open sends a receipt.
        if (receiptsEnabled && firstOpen) {
            // A failed receipt is ignored, and the open still completes. send() can refuse, for
            // example when the sender's keys changed.
            runCatching {
                send(sender.nodeId, BundleMessage.receipt(bundle.header.bundleId, StoreForwardFormat.hourOf(clock()), clock()))
            }
        }
        // The id is marked seen and delivered under its first tag before the bundle is removed.
        // decide() relies on deliveredTag to answer AlreadyDelivered.
        store.markSeen(bundle.idHex, tombstone)
        store.markDelivered(bundle.idHex, bundle.header.tags.first().sfHex())
        store.remove(bundle.idHex, null)
        return StoreForwardCompletion.Opened(fresh)
    }

    /**
     * Retries opening complete inbox bundles left unopened or receiving, and
     * returns each retry's completion; a failure becomes a deferral.
     */
    fun retryUnopened(): List<StoreForwardCompletion> = store.all()
        .filter {
            // RECEIVING bundles are included once complete, which covers bundles whose completion
            // never reached openInbox.
            it.role == BundleRole.INBOX && it.complete &&
                (it.state == BundleState.UNOPENED || it.state == BundleState.RECEIVING)
        }
        .map { bundle -> runCatching { openInbox(bundle) }.getOrElse { StoreForwardCompletion.Deferred(it.message ?: "error") } }

    // --- housekeeping -----------------------------------------------------

    /**
     * User delete of a message: tombstones an archived message's id, removes
     * an own bundle with that id and deletes the archive entry.
     */
    fun deleteMessage(bundleIdHex: String) {
        archive.load(bundleIdHex)?.let {
            // A tombstone is recorded only for an id found in the archive. An own bundle is
            // removed without one.
            store.markSeen(bundleIdHex, limits.tombstoneUntilHour(it.expiryHour))
        }
        store.get(bundleIdHex)?.takeIf { it.role == BundleRole.OWN }?.let {
            store.remove(it.idHex, null)
        }
        archive.delete(bundleIdHex)
    }

    /**
     * Removes a contact and, with tombstones, the inbox bundles from it that
     * are not still being received.
     */
    fun removeContact(node: NodeId): Boolean {
        // Bundles from the node are removed even when the contact record was already gone and this
        // returns false.
        val removed = contacts.remove(node)
        store.all()
            .filter {
                it.role == BundleRole.INBOX &&
                    it.peerNode == node.toString() &&
                    it.state != BundleState.RECEIVING
            }
            .forEach { bundle ->
                store.remove(
                    bundle.idHex,
                    limits.tombstoneUntilHour(bundle.header.expiryHour),
                )
            }
        return removed
    }

    /** Cooldown gate for an exchange with this peer (true = exchange may run). */
    fun admitExchange(peer: NodeId): Boolean =
        ledger.admitExchange(NeighborLedger.neighborKey(peer), limits.exchangeCooldownMs, limits.maxExchangesPerHour)

    /** Returns the cooldown charge of an exchange with this peer. */
    fun refundExchangeCooldown(peer: NodeId) {
        ledger.refundCooldown(NeighborLedger.neighborKey(peer))
    }

    /**
     * Charges the exchange once the peer is known from its hello: a contact
     * chat uses the v2 contact cooldown and rate, everyone else the shared
     * exchange limits.
     */
    fun admitExchangeAfterHello(peer: NodeId, contactChat: Boolean): Boolean {
        val cfg = v2?.limits
        return if (contactChat && cfg != null) {
            ledger.admitExchange(
                NeighborLedger.neighborKey(peer),
                cfg.contactExchangeCooldownMs,
                cfg.contactMaxExchangesPerHour,
            )
        } else {
            admitExchange(peer)
        }
    }

    /** Opens the inbox bundles held pending this contact and returns their completions. */
    fun openPendingFrom(contact: NodeId): List<StoreForwardCompletion> =
        store.all()
            .filter {
                it.role == BundleRole.INBOX && it.state == BundleState.PENDING_CONTACT &&
                    it.peerNode == contact.toString()
            }
            .map(::openInbox)

    /**
     * Records the local delivery of one of our own bundles to its addressee;
     * false when the bundle is not ours for this peer.
     */
    fun onDeliveredLocal(bundleId: ByteArray, peer: NodeId): Boolean {
        val own = store.get(bundleId.sfHex())?.takeIf {
            it.role == BundleRole.OWN && it.peerNode == peer.toString()
        } ?: return false
        // Only a QUEUED bundle becomes HANDED, but the v2 engine is notified in every case.
        if (own.state == BundleState.QUEUED) store.update(own.idHex, BundleState.HANDED)
        v2?.onDelivered(own.idHex, peer)
        return true
    }

    /** Drops expired archived messages and returns their ids. */
    fun sweepArchive(): List<String> =
        archive.sweep(StoreForwardFormat.hourOf(clock()))

    /** Periodic housekeeping: store, archive, pending cards, orphaned bundles, ledger, v2 engine, contacts, retries. */
    fun sweep() {
        store.sweep(limits)
        sweepArchive()
        // Expired pending cards are removed with their bundles.
        contacts.prunePending(limits.pendingCardMaxAgeMs).forEach(::removeContact)
        // Bundles pending a contact that no longer exists are removed with a tombstone.
        store.all()
            .filter {
                it.role == BundleRole.INBOX &&
                    it.state == BundleState.PENDING_CONTACT &&
                    (it.peerNode == null || contacts.all().none { c -> c.nodeId.toString() == it.peerNode })
            }
            .forEach { bundle ->
                store.remove(
                    bundle.idHex,
                    limits.tombstoneUntilHour(bundle.header.expiryHour),
                )
            }
        ledger.prune()
        v2?.sweep()
        // The completions from reconciliation and retries are discarded here.
        reconcileContacts()
        retryUnopened()
    }

    companion object {
        /** Opens a node over the stores kept under [root]. */
        fun open(
            root: File,
            identity: SigningIdentity,
            mailbox: MailboxKey,
            cipher: AtRestCipher,
            limits: StoreForwardLimits = StoreForwardLimits(),
            clock: () -> Long = System::currentTimeMillis,
            messagingV2: MessagingV2Setup? = null,
            verifiedDirectory: VerifiedIdentityDirectory? = null,
        ): StoreForwardNode {
            val node = StoreForwardNode(
                nodeId = identity.nodeId,
                identity = identity,
                mailbox = mailbox,
                store = BundleStore(File(root, "store"), clock, cipher),
                contacts = ContactBook(File(root, "contacts.properties"), clock, limits.maxPendingCards, cipher),
                archive = MessageArchive(File(root, "messages"), cipher),
                ledger = NeighborLedger(File(root, "neighbors.properties"), clock, cipher, limits.maxNeighborRecords),
                limits = limits,
                clock = clock,
                messagingV2 = messagingV2,
                root = root,
                cipher = cipher,
            )
            // The directory is assigned after construction, so the v2 engine sees null until this
            // line.
            node.verifiedDirectory = verifiedDirectory
            return node
        }
    }
}
