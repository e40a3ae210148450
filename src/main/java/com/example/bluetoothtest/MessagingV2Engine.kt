/*
 * Runs version 2 messaging over a store-and-forward node. Outgoing texts and files become
 * MessageV2 payloads that are sealed to one accepted contact, checked against outgoing quotas and
 * queued. Each send also gets a ThreadMessage row, and anything queued is removed again if that
 * row cannot be saved. Incoming bundles enter through openInbox: bulk bundles go to openSegment,
 * and the rest are opened and sent by kind to the text, attachment or receipt handlers. Segments
 * are written into vault blocks until the transfer is complete, and then the whole file's SHA-256
 * is checked. The persistent stores are shared with the in-memory reservations, the set of
 * transfers still being prepared and the legacy-peer map, and sweep drives timers, expiry, orphan
 * cleanup and batched receipts.
 */
package com.example.bluetoothtest

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.BitSet
import java.util.concurrent.ConcurrentHashMap

// Version 2 messaging on top of the store-and-forward node: texts, files (inline or split into
// segment bundles), delivery/read/download receipts and disappearing-message timers. Everything
// it keeps lives under root/v2, encrypted at rest with [cipher].
class MessagingV2Engine(
    private val node: StoreForwardNode,
    root: File,
    internal val cipher: AtRestCipher,
    val limits: MessagingV2Limits,
    private val clock: () -> Long,
    private val random: SecureRandom,
    private val freeSpace: () -> Long
) {
    companion object {
        /**
         * pendingPulls lists at most this many unfinished segments of each incoming transfer per
         * call, taken in index order; a transfer missing segments 3, 5 and 9 yields pulls for 3
         * and 5 only.
         */
        const val MAX_ACTIVE_SEGMENTS = 2
        /**
         * One hour, in milliseconds. sweep deletes a vault file that no thread row or transfer
         * references only once its modification time is older than this. sendFile creates and
         * fills a vault file before the thread row that points at it is saved, so a younger
         * unreferenced file may still be in use.
         */
        const val ORPHAN_VAULT_MS = 3_600_000L
    }

    /**
     * Made at construction so each store below can put its file inside it; a directory that
     * already exists is left as it is.
     */
    internal val directory = File(root, "v2").apply { mkdirs() }

    /**
     * Archive of ThreadMessage rows for all peers. checkWaiting uses its waitingFor count,
     * resourceRefusal uses count() for the archive-row limit, and receipts reach their rows
     * through findByBundle.
     */
    val threads = ThreadStore(File(directory, "threads"), cipher, limits.maxArchiveRows, node.limits.archiveQuotaBytes)
    /**
     * File contents addressed by vault id, each under an owner string: "out:<peer hex>" for files
     * this node sends and "in:<peer hex>" for downloads. usedBytes(owner) relies on those prefixes
     * to split usage by contact and direction.
     */
    val vault = FileVault(File(directory, "vault"), cipher, random)
    /**
     * Records for segmented files in both directions, looked up by id, message, file id or segment
     * bundle id. Records are changed in place, so every change has to be followed by save() to
     * last.
     */
    val transfers = TransferBook(File(directory, "transfers.properties"), cipher)
    /**
     * File keys per transfer id, kept apart from the records so a key can be erased on completion,
     * release or failure while the record itself stays.
     */
    val keys = TransferKeys(File(directory, "transfer-keys.properties"), cipher)
    /**
     * Message ids already taken in from each peer, each kept until an hour and dropped by
     * sweep(hour). Once maxSeenEntries is reached, add returns false and openInbox defers the
     * bundle.
     */
    internal val seenIds = SeenMessageIds(File(directory, "seen-ids.properties"), cipher, limits.maxSeenEntries)
    /**
     * Receipts waiting to be sent, each naming a peer, a status and the bundle id it acknowledges;
     * flushReceipts turns them into sealed receipt messages.
     */
    val receiptOutbox = ReceiptOutbox(File(directory, "receipts-out.properties"), cipher)
    /**
     * Incoming byte allowance split by whether the sender is an accepted contact; onBytesReceived
     * adds to it and resourceRefusal refuses when remaining is below the bundle size.
     */
    val ingress = GlobalIngress(File(directory, "ingress.properties"), clock, cipher, limits)

    // Auto-download policy is supplied from outside; by default downloads are allowed.
    @Volatile var autoDownloadAllowed: () -> Boolean = { true }
    /**
     * Default for threads with no setting of their own in threadSettings.
     */
    @Volatile var readReceipts: Boolean = limits.readReceipts
    /**
     * openAttachment approves an incoming segmented file by itself when its totalSize is at most
     * this value and autoDownloadAllowed returns true; a file of exactly this size qualifies.
     */
    @Volatile var autoDownloadMaxBytes: Long = limits.autoDownloadMaxBytes
    /**
     * Kept only in memory, so the legacy marks are gone after a restart. Expired entries are not
     * swept; isLegacy removes one when it reads it past its time.
     */
    private val legacyPeers = ConcurrentHashMap<String, Long>() // peer hex → legacy until (ms)

    /**
     * Transfer ids that sendFile is still building. It is a concurrent set because sendFile adds
     * and removes ids while sweep reads them.
     */
    private val preparing = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /**
     * One announced incoming bundle: the most bytes it may take, the hex of the peer it is charged
     * to, and whether it is a bulk segment bundle.
     */
    private class Reservation(val bytes: Long, val owner: String, val bulk: Boolean)
    /**
     * Keyed by bundle id hex. Entries leave through release, which reject and finish also call;
     * reserving the same id twice replaces the first entry.
     */
    private val reservations = java.util.concurrent.ConcurrentHashMap<String, Reservation>()

    // Per-thread read receipt setting; threads without one follow [readReceipts].
    val threadSettings = ThreadSettings(File(directory, "thread-settings.properties"), cipher)

    /**
     * A thread setting of null, meaning unset, falls back to the global readReceipts value, which
     * can change at any time.
     */
    fun readReceiptsFor(peer: NodeId): Boolean =
        threadSettings.readReceipts(peer.toString()) ?: readReceipts

    // A peer marked legacy stays so for limits.legacyPeerMs.
    fun markLegacy(peer: NodeId) { legacyPeers[peer.toString()] = clock() + limits.legacyPeerMs }
    /**
     * The end time is exclusive. If a peer was marked at 1,000 ms with legacyPeerMs 500, it is
     * legacy up to 1,499 ms, and at 1,500 ms it returns false and its entry is removed.
     */
    fun isLegacy(peer: NodeId): Boolean {
        val until = legacyPeers[peer.toString()] ?: return false
        if (clock() >= until) { legacyPeers.remove(peer.toString()); return false }
        return true
    }

    /**
     * The checks run in order: an unknown contact and one not yet accepted raise
     * IllegalArgumentException, and a contact whose keys changed raises
     * MessagingV2KeysChangedException so callers can tell the cases apart. The parameter shadows
     * the node field, which is why the field is reached as this.node.
     */
    private fun requireContact(node: NodeId): StoreForwardContact {
        val contact = this.node.contacts.get(node) ?: throw IllegalArgumentException("Unknown contact")
        if (contact.state != ContactState.ACCEPTED) {
            throw IllegalArgumentException("Accept this contact before messaging it")
        }
        if (contact.keysChanged) {
            throw MessagingV2KeysChangedException("The contact's keys changed: compare the new safety number first")
        }
        return contact
    }

    /**
     * Only the accepted state counts here, and changed keys are ignored; the result chooses which
     * ingress allowance incoming bytes are added to.
     */
    fun isContact(peer: NodeId): Boolean = node.contacts.get(peer)?.state == ContactState.ACCEPTED

    /**
     * Sixteen random bytes, used for message ids, file ids and, as hex, transfer ids.
     */
    private fun newId() = ByteArray(16).also(random::nextBytes)

    /**
     * Bit 0 of the flags asks the receiver for a read receipt; markRead on the other side tests
     * flags and 1 before queuing one.
     */
    private fun wantReadFlag(peer: NodeId) =
        if (readReceiptsFor(peer)) 1 else 0

    /**
     * Seals the inner bytes to the contact's mailbox and node id under the pair secret, stamped
     * with nowMs and the TTL, and then stores the result through the quota checks. A
     * MessagingV2QuotaException means nothing was stored.
     */
    private fun queue(contact: StoreForwardContact, inner: ByteArray, priorityClass: Int, ttlHours: Int, nowMs: Long): StoredBundle {
        val sealed = StoreForwardSeal.sealV3(
            inner = inner, priorityClass = priorityClass,
            sender = node.mailbox, senderNodeId = node.nodeId,
            recipientMailbox = contact.card.mailboxKey, recipientNodeId = contact.nodeId,
            pairSecret = node.pairSecret(contact), nowMs = nowMs, ttlHours = ttlHours, random = random
        )
        return putOwnChecked(contact.nodeId, sealed)
    }

    /**
     * Scans every stored bundle on each call and keeps those with the OWN role. With a per-contact
     * limit of 10 MB and 9.5 MB already queued for this contact, a 0.6 MB bundle is refused even
     * if the total across all contacts is low. The total check then covers all contacts together.
     */
    private fun putOwnChecked(contact: NodeId, sealed: SealedBundle): StoredBundle {
        val own = node.store.all().filter { it.role == BundleRole.OWN }
        val contactBytes = own.filter { it.peerNode == contact.toString() }.sumOf { it.header.storedBytes }
        if (contactBytes + sealed.header.storedBytes > limits.ownQueueBytesPerContact) {
            throw MessagingV2QuotaException("Too many unsent bytes for this contact")
        }
        val totalBytes = own.sumOf { it.header.storedBytes }
        if (totalBytes + sealed.header.storedBytes > limits.ownQueueBytesTotal) {
            throw MessagingV2QuotaException("Outgoing message storage is full")
        }
        return node.store.putOwn(
            sealed = sealed, recipient = contact, limits = node.limits,
            quotaBytes = limits.ownQueueBytesTotal
        )
    }

    // Bounded waiting messages per contact.
    private fun checkWaiting(contact: NodeId) {
        // The limit is reached at equality: with waitingPerContact at 50 and 50 messages waiting,
        // a 51st send is refused.
        val waiting = threads.waitingFor(contact.toString())
        if (waiting >= limits.waitingPerContact) {
            throw MessagingV2QuotaException("Too many waiting messages for this contact")
        }
    }

    fun sendText(
        contact: NodeId,
        text: String,
        replyTo: ByteArray? = null,
        disappearSeconds: Int = 0,
        ttlHours: Int = 72
    ): ThreadMessage {
        val body = text.toByteArray(Charsets.UTF_8)
        // The range counts UTF-8 bytes, not characters: 3,000 characters of three bytes each make
        // 9,000 bytes and are refused.
        require(body.size in 1..8000) { "A text message is 1 to 8000 bytes" }
        // The contact check runs before the waiting count, so an unknown or unaccepted contact
        // reports that error first.
        val peer = requireContact(contact)
        checkWaiting(contact)
        // A single clock reading serves as createdMs, the seal time and the arrival time. The
        // receiver rejects a message whose createdMs hour differs from the bundle's created hour,
        // and two readings could fall in different hours.
        val nowMs = clock()
        val wire = MessageV2(
            kind = V2Kind.TEXT, flags = wantReadFlag(contact), createdMs = nowMs,
            messageId = newId(), conversationId = ConversationIds.of(node.nodeId, contact),
            replyTo = replyTo, disappearSeconds = disappearSeconds, body = body
        )
        // Texts travel in priority class 0.
        val bundle = queue(peer, wire.encode(), priorityClass = 0, ttlHours = ttlHours, nowMs = nowMs)
        // The row stores the bundle id so that receipts, which name bundle ids, can find it
        // through findByBundle; its arrivalMs is the send time.
        val message = ThreadMessage(
            direction = MessageDirection.OUT, peerNode = contact.toString(),
            messageIdHex = wire.messageIdHex, kind = V2Kind.TEXT, createdMs = nowMs,
            arrivalMs = nowMs, flags = wire.flags, body = body, attachment = null,
            disappearSeconds = disappearSeconds, replyToHex = replyTo?.sfHex(),
            bundleIds = mutableListOf(bundle.idHex)
        )
        try {
            threads.save(message)
        } catch (e: Exception) {
            // Without the archive row the queued bundle would be untracked: roll it back.
            node.store.remove(bundle.idHex, tombstoneUntilHour = null)
            throw e
        }
        // The node is told about new bundles only after the row exists, so every bundle it sees
        // has a matching row.
        node.notifyNewBundles()
        return message
    }

    // Files up to 1 MB travel inline in the manifest; larger ones are streamed into segment
    // bundles, each written to the vault and sealed as it is read. The source must deliver
    // exactly [size] bytes.
    fun sendFile(
        contact: NodeId,
        source: () -> InputStream,
        size: Long,
        presentation: Presentation = Presentation.FILE,
        name: String = "file",
        mime: String = MessagingV2Format.DEFAULT_MIME,
        width: Int = 0,
        height: Int = 0,
        durationMs: Long = 0,
        thumbnail: ByteArray = ByteArray(0),
        disappearSeconds: Int = 0,
        ttlHours: Int? = null,
        replyTo: ByteArray? = null
    ): ThreadMessage {
        // Sizes run from 1 to 64,000,000 bytes, both ends included.
        require(size in 1..64_000_000L) { "A file is 1 byte to 64 MB" }
        val peer = requireContact(contact)
        checkWaiting(contact)
        val cleanName = V2Text.sanitizeName(name)
        // The MIME text is encoded as US-ASCII before sanitizing, and the Java encoder turns
        // characters it cannot map into '?'.
        val cleanMime = V2Text.sanitizeMime(mime.toByteArray(Charsets.US_ASCII))
        // An unacceptable thumbnail is dropped rather than failing the send.
        val cleanThumb = if (JpegHeader.acceptableThumbnail(thumbnail)) thumbnail else ByteArray(0)
        // The inline limit is inclusive: 1,000,000 bytes goes inline and 1,000,001 bytes is split
        // into segments.
        val inline = size <= 1_000_000L
        // An explicit ttlHours wins. Otherwise inline files get 72 hours and segmented ones 336
        // hours, which is 14 days.
        val ttl = ttlHours ?: if (inline) 72 else 336
        val peerKey = contact.toString()
        // The whole file is counted against the vault cap before anything is stored.
        if (vault.usedBytes() + size > limits.vaultCapBytes) {
            throw MessagingV2QuotaException("Storage used by messages is full")
        }
        val nowMs = clock()
        val fileId = newId()
        // A fresh 32-byte key for each file. It goes into the manifest, is stored in keys only for
        // segmented files, and is zeroed in the finally block either way.
        val fileKey = ByteArray(32).also(random::nextBytes)
        // The vault file is created with the declared size before any bytes are read, under the
        // "out:" owner so it counts toward the sender side.
        val vaultId = vault.create("out:" + peerKey, size)
        // Created for inline files too, so the cleanup in the catch block can name it in both
        // branches.
        val trackerId = newId().sfHex()

        val sealedBundles = ArrayList<String>()
        var tracker: TransferRecord? = null
        // While its id is in [preparing], sweep() leaves the half-built transfer alone.
        preparing.add(trackerId)
        try {
            // One digest runs over the bytes in reading order, so the hash put in the manifest is
            // the hash of the whole file that the receiver checks in completeFile.
            val digest = MessageDigest.getInstance("SHA-256")
            val segmentRefs = ArrayList<SegmentRef>()
            val inlineData: ByteArray?
            if (inline) {
                // An inline file is kept in the vault as well as carried in the manifest.
                val data = source().use { readFully(it, size.toInt()) }
                digest.update(data)
                vault.writeBlocks(vaultId, 0, data)
                inlineData = data
            } else {
                // The key is stored before any segment is sealed. It lasts until a downloaded
                // receipt reaches releaseOutgoingFile, abandon erases it, or this send fails.
                keys.put(trackerId, fileKey)
                // The segment count and each segment's length and first block come from
                // SegmentMath for this size, and the receiver uses the same functions to check
                // them.
                val count = SegmentMath.count(size)
                // messageIdHex and manifestBundleHex start empty and are filled only after the
                // manifest is queued. An OUT record whose manifestBundleHex is still empty counts
                // as orphaned in sweep, which is why the id sits in preparing meanwhile.
                val record = TransferRecord(
                    id = trackerId, direction = MessageDirection.OUT, peer = peerKey,
                    messageIdHex = "", fileIdHex = fileId.sfHex(), manifestBundleHex = "",
                    totalSize = size, sha256 = ByteArray(32), segmentIds = MutableList(count) { "" },
                    segmentChunks = MutableList(count) { 0 },
                    expiryHour = StoreForwardFormat.hourOf(nowMs) + ttl,
                    state = TransferState.ACTIVE, doneSegments = BitSet(),
                    vaultId = vaultId
                )
                tracker = record
                transfers.save(record)
                val pairSecret = node.pairSecret(peer)
                // One tag is worked out from the pair secret and the day of the current hour, and
                // every segment bundle of this file carries it.
                val tag = StoreForwardTags.tag(pairSecret, StoreForwardFormat.dayOfHour(StoreForwardFormat.hourOf(nowMs)))
                // A single stream is read in order for all segments, so segment index i always
                // holds the bytes that follow segment i−1.
                source().use { stream ->
                for (index in 0 until count) {
                    val dataLength = SegmentMath.dataLength(index, size)
                    val data = readFully(stream, dataLength)
                    digest.update(data)
                    vault.writeBlocks(vaultId, SegmentMath.firstBlock(index), data)
                    val sealed = sealSegment(record, fileKey, fileId, index, data, tag, nowMs, ttl)
                    // Each segment goes through the outgoing quota checks; if one is refused part
                    // way through, the exception reaches the catch block, which removes the
                    // segments already stored.
                    val stored = putOwnChecked(contact, sealed)
                    sealedBundles.add(stored.idHex)
                    segmentRefs.add(SegmentRef(stored.header.bundleId, stored.chunkCount))
                    // The bundle id is recorded only after the bytes are in the vault.
                    record.segmentIds[index] = stored.idHex
                    record.segmentChunks[index] = stored.chunkCount
                    // Saved after each segment so the record always lists the bundles stored so
                    // far, which the cleanup and abandon rely on.
                    transfers.save(record)
                    // The plaintext buffer is zeroed once the vault and the sealed bundle hold its
                    // bytes.
                    data.fill(0)
                }
                // A source that delivers more than the declared size is refused.
                require(stream.read() == -1) { "The file is longer than its declared size" }
                }
                inlineData = null
            }
            // The hash is final only once every byte is read, so the manifest can be built only at
            // this point.
            val sha256 = digest.digest()
            val manifest = AttachmentManifest(
                fileId = fileId, presentation = presentation, totalSize = size,
                sha256 = sha256, fileKey = fileKey, name = cleanName,
                mime = cleanMime, width = width, height = height, durationMs = durationMs,
                thumbnail = cleanThumb, inlineData = inlineData, segments = segmentRefs
            )
            // The manifest message gets its own random message id, separate from the file id. Its
            // read flag follows the same thread setting used for texts.
            val manifestWire = MessageV2(
                kind = V2Kind.ATTACHMENT, flags = wantReadFlag(contact), createdMs = nowMs,
                messageId = newId(), conversationId = ConversationIds.of(node.nodeId, contact),
                replyTo = replyTo, disappearSeconds = disappearSeconds, body = manifest.encode()
            )
            // Inline manifests use the presentation's class; manifests of segmented files use class 0.
            val manifestBundle = queue(
                peer, manifestWire.encode(),
                priorityClass = if (inline) presentation.inlineClass else 0,
                ttlHours = ttl, nowMs = nowMs
            )
            sealedBundles.add(manifestBundle.idHex)
            // The sender's own row has the file STORED in the vault straight away; segmentCount is
            // 0 for inline files.
            val info = AttachmentInfo(
                fileIdHex = fileId.sfHex(), presentation = presentation, totalSize = size,
                sha256 = sha256, name = cleanName, mime = cleanMime,
                width = width, height = height, durationMs = durationMs, thumbnail = cleanThumb,
                segmentCount = segmentRefs.size, state = FileState.STORED, vaultId = vaultId
            )
            val message = ThreadMessage(
                direction = MessageDirection.OUT, peerNode = peerKey,
                messageIdHex = manifestWire.messageIdHex, kind = V2Kind.ATTACHMENT,
                createdMs = nowMs, arrivalMs = nowMs, flags = manifestWire.flags, body = ByteArray(0),
                disappearSeconds = disappearSeconds, replyToHex = replyTo?.sfHex(),
                attachment = info, bundleIds = mutableListOf(manifestBundle.idHex)
            )
            // The row is saved before the tracker is completed. If this save throws, the catch
            // block still removes the record, the key and every queued bundle.
            threads.save(message)
            // Only segmented sends have a tracker; for inline files it stays null and this step is
            // skipped.
            tracker?.let {
                it.messageIdHex = manifestWire.messageIdHex
                it.manifestBundleHex = manifestBundle.idHex
                it.sha256 = sha256
                // The record's expiry is set to the manifest bundle's expiry hour, so sweep ends
                // the transfer when the offer itself runs out.
                it.expiryHour = manifestBundle.header.expiryHour
                transfers.save(it)
            }
            node.notifyNewBundles()
            return message
        } catch (e: Throwable) {
            // A failure leaves no queued bundles, no vault file, no transfer and no stored key.
            for (id in sealedBundles) node.store.remove(id, tombstoneUntilHour = null)
            keys.erase(trackerId)
            transfers.remove(trackerId)
            vault.delete(vaultId)
            throw e
        } finally {
            // Removed in both outcomes. After success the record has its manifest bundle id, so
            // sweep no longer sees it as orphaned; after failure the record is already gone.
            preparing.remove(trackerId)
            // Zeroed in both outcomes. Later users of a segmented file's key read it from keys,
            // never from this array.
            fileKey.fill(0)
        }
    }

    /**
     * Builds one bulk bundle for one segment. The per-segment key is derived from the file key,
     * file id and index, the segment is wrapped in a SEGMENT carrier and padded to SegmentMath's
     * length for its size, and the record is marked so the same index cannot be sealed twice.
     */
    internal fun sealSegment(
        record: TransferRecord,
        fileKey: ByteArray,
        fileId: ByteArray,
        index: Int,
        data: ByteArray,
        pairTag: ByteArray,
        nowMs: Long,
        ttlHours: Int
    ): SealedBundle {
        // A segment is sealed at most once under a file key.
        check(!record.sealedSegments[index]) { "Segment $index was already sealed under this file key" }
        val body = SegmentBody(fileId, index, data).encode()
        // A carrier message with a random id and an empty conversation id.
        val carrier = MessageV2(
            kind = V2Kind.SEGMENT, flags = 0, createdMs = nowMs, messageId = newId(),
            conversationId = ByteArray(16), replyTo = null, disappearSeconds = 0, body = body
        )
        // The derived key is wiped in the finally block whether sealing succeeds or throws.
        val segmentKey = SegmentMath.segmentKey(fileKey, fileId, index)
        try {
            val sealed = StoreForwardSeal.sealBulk(
                inner = carrier.encode(),
                paddedLength = SegmentMath.paddedLength(data.size),
                segmentKey = segmentKey, pairTag = pairTag,
                nowMs = nowMs, ttlHours = ttlHours
            )
            // The mark is set only after sealBulk returns, so a seal that throws leaves the index
            // free to be sealed later.
            record.sealedSegments[index] = true
            return sealed
        } finally {
            segmentKey.fill(0)
        }
    }

    /**
     * read may return fewer bytes than asked for, so the loop keeps going until length bytes are
     * in. With length 10, reads of 4 and then 6 end the loop; a -1 before that raises
     * IllegalArgumentException through require.
     */
    private fun readFully(stream: InputStream, length: Int): ByteArray {
        val out = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = stream.read(out, offset, length - offset)
            require(read >= 0) { "The file is shorter than its declared size" }
            offset += read
        }
        return out
    }

    // Reservations count against the resource checks until the bundle finishes or fails.
    fun reserve(idHex: String, peer: NodeId, maxBytes: Long, segmentBulk: Boolean) {
        // Nothing is checked here: callers are expected to ask resourceRefusal first. A second
        // reserve under the same id replaces the first one.
        reservations[idHex] = Reservation(maxBytes, peer.toString(), segmentBulk)
    }

    fun release(idHex: String) { reservations.remove(idHex) }

    /**
     * Each reservation is counted twice: reservations of 1 MB and 3 MB give 8 MB, the same
     * doubling resourceRefusal applies to the new bundle.
     */
    fun reservedBytes(): Long = reservations.values.sumOf { it.bytes * 2 }

    fun reservationCount() = reservations.size

    /**
     * Returns the first limit the bundle would break, or null to accept it. Free space comes
     * first: with 100 MB free, 20 MB reserved and a 10 MB bundle, 100 − 20 − 20 = 60 MB is
     * compared with the floor.
     */
    fun resourceRefusal(peer: NodeId, bytes: Long, isBulk: Boolean, contact: Boolean): StoreForwardRefusal? {
        if (freeSpace() - reservedBytes() - 2 * bytes < limits.freeSpaceFloorBytes)
            return StoreForwardRefusal.QUOTA
        // The in-flight count limit applies to bulk and non-bulk bundles alike, and it is answered
        // with RATE, not QUOTA.
        if (reservations.size >= limits.maxInFlightBundles) return StoreForwardRefusal.RATE
        // Every record in the store counts here, whatever its role or state.
        if (node.store.all().size >= limits.maxBundleRecords) return StoreForwardRefusal.QUOTA
        // Stored ids plus reservations must fit the message-id table.
        if (seenIds.size() + reservations.size >= limits.maxSeenEntries) return StoreForwardRefusal.QUOTA
        // Non-bulk bundles may end up as archive rows; bulk ones are not held to the archive limit.
        if (threads.count() + reservations.values.count { !it.bulk } >= limits.maxArchiveRows && !isBulk)
            return StoreForwardRefusal.QUOTA
        if (!isBulk) {
            val owner = peer.toString()
            // inflight is this peer's non-bulk reservations; otherFlight is the non-bulk
            // reservations of every peer, this one included.
            val inflight = reservations.values.filter { it.owner == owner && !it.bulk }.sumOf { it.bytes }
            val otherFlight = reservations.values.filter { !it.bulk }.sumOf { it.bytes }
            // Per contact: with a 50 MB share, 45 MB stored under "in:<peer>", 3 MB reserved and a
            // 3 MB bundle, 51 MB is over the share and refused.
            if (vault.usedBytes("in:" + owner) + inflight + bytes > limits.perContactVaultBytes)
                return StoreForwardRefusal.QUOTA
            // Reservations are charged against the global vault cap too.
            if (vault.usedBytes() + otherFlight + bytes > limits.vaultCapBytes)
                return StoreForwardRefusal.QUOTA
        }
        // Checked last, so a bundle that breaks a storage limit gets QUOTA even when the ingress
        // allowance is also used up.
        if (ingress.remaining(contact) < bytes) return StoreForwardRefusal.RATE
        return null
    }

    /**
     * Bytes are counted toward the contact or non-contact allowance according to the peer's state
     * at the moment they arrive.
     */
    fun onBytesReceived(peer: NodeId, bytes: Long) {
        ingress.add(isContact(peer), bytes)
    }

    // ---- pull scheduler -----------------------------------------------------------------------

    fun pendingPulls(peer: NodeId): List<PullRequest> {
        // The hour is read once, so every transfer in this call is judged against the same hour.
        val nowHour = StoreForwardFormat.hourOf(clock())
        val out = ArrayList<PullRequest>()
        // For each live incoming transfer from this peer, ask for up to MAX_ACTIVE_SEGMENTS
        // segments that are not done yet.
        for (transfer in transfers.all()) {
            // Only incoming, active, unexpired transfers from this peer are offered; a paused
            // download (AWAITING_APPROVAL) yields no pulls.
            if (transfer.direction != MessageDirection.IN || transfer.peer != peer.toString()) continue
            if (transfer.state != TransferState.ACTIVE) continue
            if (nowHour >= transfer.expiryHour) continue
            var inThisTransfer = 0
            // Segments are scanned in index order, so the lowest unfinished indexes are asked for
            // first.
            for (segment in 0 until transfer.segmentCount) {
                if (transfer.doneSegments[segment]) continue
                if (inThisTransfer >= MAX_ACTIVE_SEGMENTS) break
                inThisTransfer++
                val id = transfer.segmentIds[segment]
                // Each pull describes the segment as a class 4 bundle with the transfer's expiry
                // and the chunk count the manifest listed.
                out.add(
                    PullRequest(
                        transferId = transfer.id, segmentIndex = segment,
                        entry = SummaryEntry(
                            bundleId = id.hexToBytes(),
                            tag = ByteArray(8), priorityClass = 4, expiryHour = transfer.expiryHour,
                            chunkCount = transfer.segmentChunks[segment],
                            // Chunks already held locally need not be pulled again.
                            chunksHeld = node.store.get(id)?.presentCount ?: 0
                        )
                    )
                )
            }
        }
        return out
    }

    /**
     * Gives the transfer and segment index only while the segment is still wanted: listed by an
     * incoming transfer, from this peer, active and not done. Anything else returns null.
     */
    fun expectedSegment(idHex: String, peer: NodeId): Pair<TransferRecord, Int>? {
        val pair = transfers.forSegment(MessageDirection.IN, idHex) ?: return null
        val transfer = pair.first
        if (transfer.peer != peer.toString()) return null
        if (transfer.state != TransferState.ACTIVE) return null
        if (transfer.doneSegments[pair.second]) return null
        return pair
    }

    // ---- file approval and cancellation -------------------------------------------------------

    fun approveDownload(threadId: String): ThreadMessage {
        // Starts or resumes an incoming segmented download and returns the message row. Calling it
        // on a download that is already active or done changes nothing, and any other state except
        // AWAITING_APPROVAL is refused.
        val message = threads.get(threadId) ?: throw IllegalArgumentException("Unknown message")
        val attachment = message.attachment ?: throw IllegalArgumentException("Not a file")
        val transfer = transfers.forMessage(MessageDirection.IN, message.peerNode, message.messageIdHex)
            ?: throw IllegalArgumentException("No download to approve")
        if (transfer.state == TransferState.ACTIVE || transfer.state == TransferState.DONE) return message
        require(transfer.state == TransferState.AWAITING_APPROVAL) { "This file cannot be downloaded" }
        // Storage is checked again at approval time, since it may have changed since the offer.
        if (transfer.vaultId == null) {
            val owner = "in:" + transfer.peer
            // Both caps: with a 200 MB vault cap, 190 MB used and a 15 MB file, the download is
            // refused even if this contact's share has room.
            if (vault.usedBytes() + transfer.totalSize > limits.vaultCapBytes ||
                vault.usedBytes(owner) + transfer.totalSize > limits.perContactVaultBytes
            ) throw MessagingV2QuotaException("Storage used by messages is full")
            // Free space is measured after reservations, but this file's size is counted only once
            // here.
            if (freeSpace() - reservedBytes() - transfer.totalSize < limits.freeSpaceFloorBytes)
                throw MessagingV2QuotaException("The phone is low on storage")
            // The vault file is created only when the record has none. A download paused by
            // cancelDownload keeps its vault id, so resuming skips these checks and keeps the
            // blocks already written.
            transfer.vaultId = vault.create(owner, transfer.totalSize)
        }
        transfer.state = TransferState.ACTIVE
        transfers.save(transfer)
        attachment.state = FileState.DOWNLOADING
        attachment.vaultId = transfer.vaultId
        threads.save(message)
        // Asks the node to pull right away, and pendingPulls will now list this transfer.
        node.pullNow()
        return message
    }

    /**
     * Pauses an active incoming download and returns the ids of the segments it gave up; the list
     * is empty when there is no row, no transfer or nothing active.
     */
    fun cancelDownload(threadId: String): List<ByteArray> {
        val message = threads.get(threadId) ?: return emptyList()
        val transfer = transfers.forMessage(MessageDirection.IN, message.peerNode, message.messageIdHex)
            ?: return emptyList()
        if (transfer.state != TransferState.ACTIVE) return emptyList()
        // Pauses the download: finished segments and the key stay, so approving again resumes.
        // The segments still wanted are cancelled and returned.
        transfer.state = TransferState.AWAITING_APPROVAL
        transfers.save(transfer)
        message.attachment?.state = FileState.AWAITING_APPROVAL
        threads.save(message)
        // Only unfinished segments with a known bundle id are cancelled; finished ones stay
        // written in the vault.
        val wanted = transfer.segmentIds.filterIndexed { i, id ->
            !transfer.doneSegments[i] && id.isNotEmpty()
        }.map { it.hexToBytes() }
        node.cancelBundles(wanted)
        return wanted
    }

    /**
     * The tombstone end hour comes from the node's limits applied to the bundle's expiry hour.
     */
    private fun StoredBundle.tombstoneUntil() =
        node.limits.tombstoneUntilHour(header.expiryHour)

    /**
     * Ends custody of a bundle that is refused: its reservation is released and it is removed with
     * a tombstone until the hour above.
     */
    private fun StoredBundle.reject(reason: String): StoreForwardCompletion.Rejected {
        release(idHex)
        node.store.remove(idHex, tombstoneUntil())
        return StoreForwardCompletion.Rejected(reason)
    }

    /**
     * Ends custody of a bundle that was handled. The reservation is released, the bundle is marked
     * seen until the tombstone hour, delivery is recorded against its first tag, and the bundle is
     * removed with no tombstone of its own.
     */
    private fun StoredBundle.finish() {
        release(idHex)
        node.store.markSeen(idHex, tombstoneUntil())
        node.store.markDelivered(idHex, header.tags.first().sfHex())
        node.store.remove(idHex, tombstoneUntilHour = null)
    }

    // ---- inbound open -------------------------------------------------------------------------

    fun openInbox(bundle: StoredBundle): StoreForwardCompletion {
        // Bulk bundles carry segments and are opened with a segment key, never through the contact
        // seal below.
        if (bundle.header.isBulk) return openSegment(bundle)
        // Any failure to open, whatever the exception type, rejects the bundle with the
        // exception's message or class name.
        val raw = try {
            StoreForwardSeal.openRaw(
                header = bundle.header, chunks = node.store.chunks(bundle.idHex),
                recipient = node.mailbox, recipientNodeId = node.nodeId,
                isKnownSender = node.contacts::isKnownSender
            )
        } catch (e: Exception) {
            return bundle.reject(e.message ?: e.javaClass.simpleName)
        }
        // openRaw was given isKnownSender, so a sender it accepts is expected to be in contacts;
        // if it is not, requireNotNull throws instead of returning a completion.
        val contact = requireNotNull(node.contacts.get(raw.senderNodeId))
        if (contact.state != ContactState.ACCEPTED) {
            // A known but unaccepted sender's bundle is kept as PENDING_CONTACT, filed under that
            // node, and nothing is decoded yet.
            node.store.update(bundle.idHex, BundleState.PENDING_CONTACT, contact.nodeId.toString())
            return StoreForwardCompletion.PendingContact
        }
        val message = try {
            MessageV2.decode(raw.inner)
        } catch (e: IllegalArgumentException) {
            return bundle.reject(e.message ?: "Invalid BSM2")
        }
        // The inner message must agree with the outer seal: same conversation, same hour.
        if (!message.conversationId.contentEquals(ConversationIds.of(node.nodeId, contact.nodeId)))
            return bundle.reject("Conversation ID does not belong to this contact")
        if (StoreForwardFormat.hourOf(message.createdMs) != bundle.header.createdHour)
            return bundle.reject("Message time is outside the bundle's created hour")
        val peerHex = contact.nodeId.toString()
        // The seen id is kept until the bundle's tombstone hour, so a copy of the same message
        // arriving in that time is treated as a duplicate.
        val tombstoneHour = bundle.tombstoneUntil()
        // Receipts are not checked against or recorded in the seen-id set.
        if (message.kind != V2Kind.RECEIPT && seenIds.contains(peerHex, message.messageIdHex)) {
            // A duplicate ends custody without touching the archive, so the earlier copy stays the
            // only row.
            bundle.finish()
            return StoreForwardCompletion.V2Duplicate
        }
        // The when covers every kind; SEGMENT and PREKEYS bundles are refused here without being
        // stored.
        val completion = when (message.kind) {
            V2Kind.TEXT, V2Kind.LOCATION -> openText(bundle, contact, message)
            V2Kind.ATTACHMENT -> openAttachment(bundle, contact, message)
            V2Kind.RECEIPT -> openReceipt(bundle, contact, message)
            V2Kind.SEGMENT -> bundle.reject("A segment must travel as a class 4 bundle")
            V2Kind.PREKEYS -> bundle.reject("Prekeys need a newer app")
        }
        // A rejected bundle has already been removed and a deferred one put back UNOPENED, so
        // neither may be finished here.
        if (completion is StoreForwardCompletion.Rejected || completion is StoreForwardCompletion.Deferred)
            return completion
        if (message.kind != V2Kind.RECEIPT) {
            // The id is recorded only after the content was saved.
            if (!seenIds.add(peerHex, message.messageIdHex, tombstoneHour))
                return StoreForwardCompletion.Deferred("Message-ID table is full")
        }
        // Custody ends only after the content and, for non-receipts, the seen id are stored.
        bundle.finish()
        return completion
    }

    /**
     * Net effect of one receipt bundle: the peer's sender count for today goes down by one and its
     * receipt count goes up by one.
     */
    private fun chargeReceipt(peer: NodeId) {
        // A receipt bundle is refunded from the sender allowance and counted against the
        // separate receipt allowance instead.
        node.ledger.add(NeighborLedger.senderKey(peer.toString()), bundlesIn = -1)
        node.ledger.add(receiptKey(peer), bundlesIn = 1)
    }

    /**
     * Ledger key for the daily receipt budget, separate from the sender key.
     */
    private fun receiptKey(peer: NodeId) = "receipts." + peer.toString()

    // A timer shorter than the floor is raised to the floor; the flag tells whether that happened.
    private fun clampDisappear(seconds: Int): Pair<Int, Boolean> =
        if (seconds in 1 until limits.timerFloorSeconds) limits.timerFloorSeconds to true
        else seconds to false

    /**
     * Stores an incoming text or location. TEXT bodies must be 1 to 8,000 bytes, while LOCATION
     * bodies may be empty but not longer than 8,000 bytes. Timers are raised to the floor: with a
     * 60 s floor, 5 s becomes 60 s with timerRaised set, while 0 and 120 stay as they are.
     */
    private fun openText(bundle: StoredBundle, contact: StoreForwardContact, wire: MessageV2): StoreForwardCompletion {
        if (wire.kind == V2Kind.TEXT && wire.body.size !in 1..8000)
            return bundle.reject("Text length out of range")
        if (wire.body.size > 8000)
            return bundle.reject("Body too long")
        val peerHex = contact.nodeId.toString()
        val timer = clampDisappear(wire.disappearSeconds)
        // A reply is kept only if it points to a message of the same thread.
        val replyHex = wire.replyTo?.sfHex()
            ?.takeIf { hex -> threads.forPeer(peerHex).any { it.messageIdHex == hex } }
        // createdMs is the sender's clock and arrivalMs the local one; they are kept apart so the
        // row shows both.
        val message = ThreadMessage(
            direction = MessageDirection.IN, peerNode = peerHex,
            messageIdHex = wire.messageIdHex, kind = wire.kind, createdMs = wire.createdMs,
            arrivalMs = clock(), flags = wire.flags, body = wire.body, attachment = null,
            disappearSeconds = timer.first, timerRaised = timer.second,
            replyToHex = replyHex, bundleIds = mutableListOf(bundle.idHex)
        )
        return try {
            threads.save(message)
            StoreForwardCompletion.V2Message(message)
        } catch (e: Exception) {
            // The archive failed: put the bundle back unopened so it is tried again.
            node.store.update(bundle.idHex, BundleState.UNOPENED, peerHex)
            StoreForwardCompletion.Deferred(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Stores an incoming file offer. Inline files are checked against their hash and written to
     * the vault straight away. Segmented files get an AWAITING_APPROVAL transfer, with its key
     * stored, and may be approved at once if auto-download applies.
     */
    private fun openAttachment(bundle: StoredBundle, contact: StoreForwardContact, wire: MessageV2): StoreForwardCompletion {
        val manifest = try {
            AttachmentManifest.decode(wire.body)
        } catch (e: IllegalArgumentException) {
            return bundle.reject(e.message ?: "Invalid manifest")
        }
        val peerHex = contact.nodeId.toString()
        val timer = clampDisappear(wire.disappearSeconds)
        val replyHex = wire.replyTo?.sfHex()
            ?.takeIf { hex -> threads.forPeer(peerHex).any { it.messageIdHex == hex } }

        // A known file id arriving with a different segment list is rejected.
        transfers.forFile(MessageDirection.IN, peerHex, manifest.fileIdHex)?.let { existing ->
            if (existing.segmentIds != manifest.segments.map { it.idHex })
                return bundle.reject("File ID reused with different segments")
        }

        if (manifest.inline) {
            val data = requireNotNull(manifest.inlineData)
            // MessageDigest.isEqual compares the two hashes without stopping at the first
            // differing byte.
            if (!MessageDigest.isEqual(data.sfSha256(), manifest.sha256))
                return bundle.reject("File hash does not match")
            // An inline file needs room in the vault; otherwise the bundle is rejected.
            val contactUsed = vault.usedBytes("in:" + peerHex)
            // Either cap refuses: with a 50 MB share, 49.5 MB stored and 0.8 MB of data, the share
            // is exceeded whatever the global vault use is.
            if (contactUsed + data.size > limits.perContactVaultBytes || vault.usedBytes() + data.size > limits.vaultCapBytes)
                return bundle.reject("Vault share is full")
            val vaultId = vault.create("in:" + peerHex, data.size.toLong())
            try {
                vault.writeBlocks(vaultId, 0, data)
                val info = manifest.toInfo(FileState.STORED, vaultId)
                val message = ThreadMessage(
                    direction = MessageDirection.IN, peerNode = peerHex,
                    messageIdHex = wire.messageIdHex, kind = V2Kind.ATTACHMENT,
                    createdMs = wire.createdMs, arrivalMs = clock(), flags = wire.flags,
                    body = ByteArray(0), attachment = info, disappearSeconds = timer.first,
                    timerRaised = timer.second, replyToHex = replyHex,
                    bundleIds = mutableListOf(bundle.idHex)
                )
                threads.save(message)
                return StoreForwardCompletion.V2Message(message)
            } catch (e: Exception) {
                // Without a saved row nothing references the new vault file, so it is deleted and
                // the bundle reopened for a later attempt.
                vault.delete(vaultId)
                node.store.update(bundle.idHex, BundleState.UNOPENED, peerHex)
                return StoreForwardCompletion.Deferred(e.message ?: e.javaClass.simpleName)
            }
        }

        // Files waiting for approval are capped per contact.
        val pending = transfers.all().count {
            it.direction == MessageDirection.IN && it.peer == peerHex && it.state == TransferState.AWAITING_APPROVAL
        }
        if (pending >= limits.maxPendingTransfersPerContact)
            return bundle.reject("Too many files waiting for approval")

        // The transfer id is random and unrelated to the file id or the message id.
        val id = newId().sfHex()
        val transfer = TransferRecord(
            id = id, direction = MessageDirection.IN, peer = peerHex,
            messageIdHex = wire.messageIdHex, fileIdHex = manifest.fileIdHex,
            manifestBundleHex = bundle.idHex, totalSize = manifest.totalSize,
            sha256 = manifest.sha256, segmentIds = manifest.segments.map { it.idHex }.toMutableList(),
            segmentChunks = manifest.segments.map { it.chunkCount }.toMutableList(),
            expiryHour = bundle.header.expiryHour,
            state = TransferState.AWAITING_APPROVAL,
            doneSegments = BitSet(),
            vaultId = null
        )
        try {
            // Key first, then the transfer record, then the message row.
            keys.put(id, manifest.fileKey)
            transfers.save(transfer)
            val info = manifest.toInfo(FileState.AWAITING_APPROVAL, null)
            val message = ThreadMessage(
                direction = MessageDirection.IN, peerNode = peerHex,
                messageIdHex = wire.messageIdHex, kind = V2Kind.ATTACHMENT,
                createdMs = wire.createdMs, arrivalMs = clock(), flags = wire.flags,
                body = ByteArray(0), attachment = info, disappearSeconds = timer.first,
                timerRaised = timer.second, replyToHex = replyHex,
                bundleIds = mutableListOf(bundle.idHex)
            )
            threads.save(message)
            // Small enough files start downloading at once when auto-download is allowed.
            if (autoDownloadMaxBytes >= manifest.totalSize && autoDownloadAllowed()) {
                // A failed automatic approval, for example when the vault is full, is swallowed:
                // the file stays awaiting approval and can still be approved by hand.
                runCatching { approveDownload(message.id) }
            }
            return StoreForwardCompletion.V2Message(message)
        } catch (e: Exception) {
            // Rolls back in reverse order; the bundle is reopened so the manifest is tried again
            // later.
            keys.erase(id)
            transfers.remove(id)
            node.store.update(bundle.idHex, BundleState.UNOPENED, peerHex)
            return StoreForwardCompletion.Deferred(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Copies the manifest's display fields into the stored row form; the file key and inline bytes
     * are not copied.
     */
    private fun AttachmentManifest.toInfo(state: FileState, vaultId: String?) = AttachmentInfo(
        fileIdHex = fileIdHex, presentation = presentation, totalSize = totalSize,
        sha256 = sha256, name = name, mime = mime, width = width, height = height,
        durationMs = durationMs, thumbnail = thumbnail, segmentCount = segments.size,
        state = state, vaultId = vaultId
    )

    /**
     * Applies a batch of receipts from one contact to our outgoing rows and reports how many
     * bundle ids changed something and how many did not.
     */
    private fun openReceipt(bundle: StoredBundle, contact: StoreForwardContact, wire: MessageV2): StoreForwardCompletion {
        val body = try {
            ReceiptBody.decode(wire.body)
        } catch (e: IllegalArgumentException) {
            return bundle.reject(e.message ?: "Invalid receipt")
        }
        // Receipts are limited by a daily budget of receipt bundles per contact.
        chargeReceipt(contact.nodeId)
        if (node.ledger.today(receiptKey(contact.nodeId)).bundlesIn > limits.contactDailyReceipts)
            return bundle.reject("Receipt allowance used")
        var applied = 0
        var ignored = 0
        // An id that names no matching outgoing row, or a fact already recorded, counts as
        // ignored.
        for (ref in body.bundleIds) if (applyReceipt(contact.nodeId, body.status, ref.sfHex())) applied++ else ignored++
        return StoreForwardCompletion.V2Receipts(applied, ignored)
    }

    /**
     * Handles one incoming segment bundle. It finds the transfer listing the bundle, checks the
     * supplier, opens the bundle with the derived segment key, checks the file id, index, hour and
     * length, and writes the bytes into the vault. An undecodable segment damages the whole
     * transfer, while a conflicting one only rejects the bundle.
     */
    private fun openSegment(bundle: StoredBundle): StoreForwardCompletion {
        // The neighbour that handed over the bundle, as a peer hex string compared with the
        // transfer's peer below.
        val from = bundle.fromNeighbor ?: return bundle.reject("Segment has no supplying neighbour")
        val (transfer, index) = transfers.forSegment(MessageDirection.IN, bundle.idHex)
            ?: return bundle.reject("Segment is not listed by an accepted manifest")
        // Segments are accepted only from the phone that sent the manifest.
        if (transfer.peer != from) return bundle.reject("Segment came from a phone other than the manifest's sender")
        // Another copy arriving after completion just ends custody.
        if (transfer.doneSegments[index] && transfer.state == TransferState.DONE) {
            bundle.finish()
            return StoreForwardCompletion.V2Segment(transfer.id, index, completedFile = true)
        }
        // A missing key means the transfer was finished, damaged or abandoned, and the segment can
        // no longer be opened. The returned array is wiped after the opening attempt.
        val fileKey = keys.get(transfer.id)
            ?: return bundle.reject("The file key was already erased")
        val carrier = try {
            val segmentKey = SegmentMath.segmentKey(fileKey, transfer.fileIdHex.hexToBytes(), index)
            try {
                StoreForwardSeal.openBulk(bundle.header, node.store.chunks(bundle.idHex), segmentKey)
            } finally {
                segmentKey.fill(0)
            }
        } catch (e: Exception) {
            // A segment listed by the manifest that fails to open damages the whole transfer, not
            // only this bundle.
            return failTransfer(bundle, transfer, e.message ?: "Segment does not open")
        } finally {
            fileKey.fill(0)
        }
        val segment = try {
            val wire = MessageV2.decode(carrier)
            if (wire.kind != V2Kind.SEGMENT) throw IllegalArgumentException("Not a segment")
            // Same hour rule as openInbox: the carrier's createdMs must fall in the bundle's
            // created hour.
            if (StoreForwardFormat.hourOf(wire.createdMs) != bundle.header.createdHour)
                throw IllegalArgumentException("Segment time is outside the bundle's hour")
            SegmentBody.decode(wire.body)
        } catch (e: IllegalArgumentException) {
            return failTransfer(bundle, transfer, e.message ?: "Invalid segment")
        }
        // The decoded segment must name the exact file and position the manifest listed this
        // bundle under.
        if (!segment.fileId.contentEquals(transfer.fileIdHex.hexToBytes()) || segment.index != index)
            return failTransfer(bundle, transfer, "Segment names a different file or position")
        // Each position has one length for this file size; a segment one byte short or long fails
        // the transfer.
        if (segment.data.size != SegmentMath.dataLength(index, transfer.totalSize))
            return failTransfer(bundle, transfer, "Segment has the wrong length")
        // No vault file means the download has not been approved or was reset, so only this bundle
        // is rejected.
        val vaultId = transfer.vaultId ?: return bundle.reject("No vault file for this download")
        try {
            vault.writeBlocks(vaultId, SegmentMath.firstBlock(index), segment.data)
        } catch (e: VaultImmutableException) {
            // Different bytes for a position that is already stored.
            return bundle.reject("Segment contradicts bytes already stored")
        } catch (e: VaultDamagedException) {
            return failTransfer(bundle, transfer, "Vault block damaged")
        } finally {
            // The decoded plaintext is wiped whether the write succeeds or throws.
            segment.data.fill(0)
        }
        // Vault blocks first, then the snapshot, then custody is released.
        transfer.doneSegments.set(index)
        transfers.save(transfer)
        bundle.finish()
        // completeFile runs only when this segment was the last one missing.
        return if (transfer.complete) completeFile(transfer, index) else
            StoreForwardCompletion.V2Segment(transfer.id, index, completedFile = false)
    }

    /**
     * Finishes an incoming file once every segment is written. A hash mismatch damages the
     * transfer; a match marks it DONE, erases the key, marks the row COMPLETE and queues a
     * downloaded receipt naming the manifest bundle.
     */
    private fun completeFile(transfer: TransferRecord, lastIndex: Int): StoreForwardCompletion {
        val vaultId = requireNotNull(transfer.vaultId)
        // The row may have been deleted meanwhile; the transfer still completes and the receipt is
        // still queued.
        val message = threads.find(MessageDirection.IN, transfer.peer, transfer.messageIdHex)
        // The whole file is checked against the manifest's hash once all segments are in.
        if (!MessageDigest.isEqual(vault.sha256(vaultId), transfer.sha256)) {
            transfer.damage()
            return StoreForwardCompletion.V2Segment(transfer.id, lastIndex, completedFile = true, damaged = true)
        }
        transfer.state = TransferState.DONE
        transfers.save(transfer)
        // The key is erased only after DONE is saved, so no further segment can be opened under
        // it.
        keys.erase(transfer.id)
        message?.attachment?.state = FileState.COMPLETE
        message?.let { threads.save(it) }
        // The downloaded receipt is queued after the file is marked complete.
        receiptOutbox.queue(transfer.peer, ReceiptStatus.DOWNLOADED, transfer.manifestBundleHex, clock())
        return StoreForwardCompletion.V2Segment(transfer.id, lastIndex, completedFile = true)
    }

    /**
     * Resets an incoming transfer to nothing: the vault file and all segment progress go, the
     * state becomes DAMAGED, failures rises by one and the key is erased. A later approval
     * therefore starts over with a new vault file.
     */
    private fun TransferRecord.damage() {
        vaultId?.let { vault.delete(it) }
        vaultId = null
        doneSegments.clear()
        state = TransferState.DAMAGED
        failures += 1
        transfers.save(this)
        keys.erase(id)
        // The thread row shows the failure too.
        threads.find(MessageDirection.IN, peer, messageIdHex)?.let { message ->
            message.attachment?.let { info ->
                info.state = FileState.DAMAGED
                info.vaultId = null
            }
            threads.save(message)
        }
        // Counted as a violation of the sending peer.
        node.ledger.add("violations." + peer, bundlesIn = 1)
    }

    /**
     * Damages the transfer first and then rejects the bundle, so the reservation is released and
     * the bundle removed with its tombstone.
     */
    private fun failTransfer(bundle: StoredBundle, transfer: TransferRecord, reason: String): StoreForwardCompletion {
        transfer.damage()
        return bundle.reject(reason)
    }

    // ---- receipts: facts only advance ---------------------------------------------------------

    fun applyReceipt(from: NodeId, status: ReceiptStatus, bundleIdHex: String): Boolean {
        // Receipts name bundle ids, so the row is found through its recorded bundle ids.
        val message = threads.findByBundle(bundleIdHex) ?: return false
        // The receipt must name one of our outgoing messages to this same contact.
        if (message.direction != MessageDirection.OUT || message.peerNode != from.toString()) return false
        val nowMs = clock()
        val changed = when (status) {
            // Each fact is set once. A second DELIVERED for the same message returns false and
            // keeps the first time.
            ReceiptStatus.DELIVERED -> if (message.deliveredAtMs == 0L) { message.deliveredAtMs = nowMs; true } else false
            ReceiptStatus.READ -> if (message.readAtMs == 0L) { message.readAtMs = nowMs; true } else false
            ReceiptStatus.DOWNLOADED -> if (message.downloadedAtMs == 0L) { message.downloadedAtMs = nowMs; true } else false
            // KEY_GONE never changes a row, so it always counts as ignored.
            ReceiptStatus.KEY_GONE -> false
        }
        if (!changed) return false
        // The sender's disappear timer starts with the first receipt that changes the message.
        startSenderTimer(message, nowMs)
        threads.save(message)
        // Once the recipient has the file, the sender's segments and key are released.
        if (status == ReceiptStatus.DOWNLOADED) releaseOutgoingFile(message)
        return true
    }

    /**
     * Sets the end time once: with disappearSeconds 30 and nowMs 1,000,000, disappearAtMs becomes
     * 1,030,000. A timer already set is left alone.
     */
    private fun startSenderTimer(message: ThreadMessage, nowMs: Long) {
        if (message.disappearSeconds > 0 && message.disappearAtMs == 0L)
            message.disappearAtMs = message.disappearSeconds * 1000L + nowMs
    }

    /**
     * Runs on a downloaded receipt for an outgoing segmented file; inline files have no transfer,
     * so nothing happens for them.
     */
    private fun releaseOutgoingFile(message: ThreadMessage) {
        val transfer = transfers.forMessage(MessageDirection.OUT, message.peerNode, message.messageIdHex) ?: return
        // Segment bundles and the key go; the local vault copy stays.
        for (id in transfer.segmentIds) node.store.remove(id, tombstoneUntilHour = null)
        keys.erase(transfer.id)
        // DONE, which is not a live state, lets sweep drop the record after its expiry plus skew.
        transfer.state = TransferState.DONE
        transfers.save(transfer)
    }

    // Records a confirmed delivery of an outgoing bundle.
    fun onDelivered(bundleIdHex: String, peer: NodeId) { applyReceipt(peer, ReceiptStatus.DELIVERED, bundleIdHex) }

    /**
     * Marks an incoming row read once. Outgoing rows and rows already read are left alone, so the
     * timer and the receipt happen at most once.
     */
    fun markRead(threadId: String) {
        val message = threads.get(threadId) ?: return
        if (message.direction != MessageDirection.IN || message.readAtMs != 0L) return
        val nowMs = clock()
        message.readAtMs = nowMs
        // The receiver's disappear timer starts at read.
        if (message.disappearSeconds > 0 && message.disappearAtMs == 0L)
            // The receiver's timer runs from the read time: a 60 s message read at 5,000 ms
            // disappears at 65,000 ms.
            message.disappearAtMs = message.disappearSeconds * 1000L + nowMs
        threads.save(message)
        // A read receipt is queued only if this thread sends them and the sender asked for one.
        val peerNodeId = runCatching { NodeId.fromBytes(message.peerNode.hexToBytes()) }.getOrNull()
        if (peerNodeId != null && readReceiptsFor(peerNodeId) && (message.flags and 1) != 0) {
            // One READ receipt is queued for each bundle id the row lists, since the sender's rows
            // are found by bundle id.
            for (ref in message.bundleIds) receiptOutbox.queue(message.peerNode, ReceiptStatus.READ, ref, nowMs)
            flushReceiptsInChat(message.peerNode)
        }
    }

    // Sends queued receipts at once, but only while a chat session with the peer is active.
    private fun flushReceiptsInChat(peerNode: String) {
        // Receipts are sent right away only during an open chat; otherwise they wait in the outbox
        // for a later flush.
        val peer = runCatching { NodeId.fromBytes(peerNode.hexToBytes()) }.getOrNull() ?: return
        if (!node.chatSessionActive(peer)) return
        // force skips the batch delay; the node is woken only if at least one receipt bundle was
        // queued.
        if (flushReceipts(peer, force = true).isNotEmpty()) node.notifyNewBundles()
    }

    fun keep(threadId: String) {
        val message = threads.get(threadId) ?: return
        // Cancels the scheduled disappearance.
        message.disappearAtMs = 0L
        threads.save(message)
    }

    /**
     * Turns due receipts into sealed RECEIPT messages, for one peer or, with null, for all peers.
     * It returns the bundles queued, and receipts whose contact is missing, not accepted or over
     * quota stay in the outbox.
     */
    fun flushReceipts(peer: NodeId? = null, force: Boolean = false): List<StoredBundle> {
        val nowMs = clock()
        val queued = ArrayList<StoredBundle>()
        // Unless forced, receipts wait for the batch delay so they can be sent together.
        val pending = receiptOutbox.pending(peer?.toString()).filter {
            // With a 30,000 ms delay, a receipt queued at 10,000 ms and checked at 35,000 ms
            // waits; at 40,000 ms it is sent.
            force || nowMs - it.queuedMs >= limits.receiptBatchDelayMs
        }
        // One receipt message per contact and status, up to 64 bundle ids each.
        val groups = pending.groupBy { it.peer to it.status }
        for ((key, notices) in groups) {
            // Receipts for a peer that is no longer a contact are skipped, not removed, and stay
            // queued.
            val contact = node.contacts.get(NodeId.fromBytes(key.first.hexToBytes())) ?: continue
            if (contact.state != ContactState.ACCEPTED) continue
            // 130 receipts of one peer and status become three messages carrying 64, 64 and 2
            // bundle ids.
            for (chunk in notices.chunked(64)) {
                val body = ReceiptBody(key.second, StoreForwardFormat.hourOf(nowMs), chunk.map { it.bundleIdHex.hexToBytes() })
                val wire = MessageV2(
                    kind = V2Kind.RECEIPT, flags = 0, createdMs = nowMs, messageId = newId(),
                    conversationId = ConversationIds.of(node.nodeId, contact.nodeId),
                    replyTo = null, disappearSeconds = 0, body = body.encode()
                )
                try {
                    queued.add(queue(contact, wire.encode(), priorityClass = 0, ttlHours = 72, nowMs = nowMs))
                    // Receipts leave the outbox only after their bundle is queued, so a refused
                    // chunk is tried again on a later flush.
                    receiptOutbox.remove(chunk)
                } catch (e: MessagingV2QuotaException) {
                    // The outgoing quota applies to receipts too: they stay queued for a later try.
                }
            }
        }
        return queued
    }

    // ---- deletion, sweeping, orphans ----------------------------------------------------------

    // Outgoing bundles are removed outright; incoming segment bundles still held are removed
    // with a tombstone until their expiry.
    fun deleteMessage(threadId: String) {
        // The row is deleted first, and then everything reached through it. A missing row means
        // nothing else is touched.
        val message = threads.delete(threadId) ?: return
        // The transfer is looked up with the row's own direction, so outgoing and incoming files
        // are each matched to their own record.
        val transfer = transfers.forMessage(message.direction, message.peerNode, message.messageIdHex)
        if (message.direction == MessageDirection.OUT) {
            for (id in message.bundleIds) node.store.remove(id, tombstoneUntilHour = null)
            transfer?.let { t -> t.segmentIds.forEach { node.store.remove(it, tombstoneUntilHour = null) } }
        } else {
            transfer?.let { t ->
                for (id in t.segmentIds) {
                    node.store.get(id)?.let { bundle ->
                        node.store.remove(id, tombstoneUntilHour = node.limits.tombstoneUntilHour(bundle.header.expiryHour))
                    }
                }
            }
        }
        // Key and record go for either direction; the vault files are then deleted through both
        // the row's id and the transfer's id.
        transfer?.let { keys.erase(it.id); transfers.remove(it.id) }
        message.attachment?.vaultId?.let { vault.delete(it) }
        transfer?.vaultId?.let { vault.delete(it) }
    }

    /**
     * Periodic housekeeping in a fixed order: expired seen ids, expired disappearing messages,
     * transfer expiry and orphans, not-sent marking, orphan vault files and finally an unforced
     * receipt flush.
     */
    fun sweep() {
        val nowMs = clock()
        val nowHour = StoreForwardFormat.hourOf(nowMs)
        // Drops seen ids whose keep-until hour has passed.
        seenIds.sweep(nowHour)
        // Messages whose disappear timer ran out are deleted.
        for (message in threads.expired(nowMs)) deleteMessage(message.id)
        // Outgoing transfers without a manifest bundle were never finished preparing.
        for (transfer in transfers.all()) {
            // A transfer sendFile is still building is skipped entirely, even if it looks orphaned
            // or expired.
            if (preparing.contains(transfer.id)) continue
            val orphaned = transfer.direction == MessageDirection.OUT && transfer.manifestBundleHex.isEmpty()
            val live = transfer.state == TransferState.ACTIVE || transfer.state == TransferState.AWAITING_APPROVAL
            // Expiry follows the clock, not bundle state.
            val expired = nowHour >= transfer.expiryHour && live
            if (orphaned || expired) {
                // If a transfer is both orphaned and expired it ends as UNAVAILABLE; an orphan
                // that has not expired ends as ABANDONED.
                val end = if (expired) TransferState.UNAVAILABLE else TransferState.ABANDONED
                abandon(transfer, end)
            } else if (!live && nowHour >= transfer.expiryHour + node.limits.skewHours + 1) {
                // Finished records linger past expiry for the skew plus one hour: with expiryHour
                // 1,000 and skewHours 2, removal happens from hour 1,003.
                transfers.remove(transfer.id)
            }
        }
        // An outgoing message whose bundles are all gone without delivery is marked not sent.
        for (message in threads.all()) {
            // Only outgoing rows not yet delivered and not already marked are checked.
            if (message.direction != MessageDirection.OUT || message.delivered || message.notSent) continue
            val alive = message.bundleIds.any { id -> node.store.get(id) != null }
            // A row counts as not sent only when none of its bundle ids is still in the store;
            // retry can then send it again.
            if (!alive) { message.notSent = true; threads.save(message) }
        }
        // Vault files no thread or transfer references are deleted once older than an hour.
        val referenced = HashSet<String>()
        threads.all().forEach { m -> m.attachment?.vaultId?.let(referenced::add) }
        transfers.all().forEach { t -> t.vaultId?.let(referenced::add) }
        for (id in vault.ids()) {
            if (id !in referenced) {
                // Age is the vault file's modification time, read straight from the vault
                // directory.
                val age = nowMs - File(File(directory, "vault"), id).lastModified()
                if (age > ORPHAN_VAULT_MS) vault.delete(id)
            }
        }
        // Unforced, so only receipts older than the batch delay are sent.
        flushReceipts()
    }

    // Ends a transfer: the key is erased, its segment bundles are removed (incoming ones with a
    // tombstone), an incoming file's vault copy is deleted and its thread row marked unavailable.
    private fun abandon(transfer: TransferRecord, state: TransferState) {
        // Marks a transfer ended with the given state. Key, segment bundles, an incoming file's
        // vault copy and its row's file state all go; an outgoing record that was never offered is
        // deleted with its vault file.
        keys.erase(transfer.id)
        for (id in transfer.segmentIds) {
            // Empty ids are slots an unfinished outgoing send never filled.
            if (id.isEmpty()) continue
            val carried = node.store.get(id)
            if (transfer.direction == MessageDirection.OUT) {
                node.store.remove(id, tombstoneUntilHour = null)
            } else {
                // Incoming segments are tombstoned only if a copy is still held; otherwise there
                // is nothing to remove.
                carried?.let { node.store.remove(id, node.limits.tombstoneUntilHour(it.header.expiryHour)) }
            }
        }
        if (transfer.direction == MessageDirection.IN) {
            transfer.vaultId?.let { vault.delete(it) }
            transfer.vaultId = null
            threads.find(MessageDirection.IN, transfer.peer, transfer.messageIdHex)?.let { message ->
                message.attachment?.let { it.state = FileState.UNAVAILABLE; it.vaultId = null }
                threads.save(message)
            }
        }
        transfer.state = state
        transfers.save(transfer)
        // An outgoing record without a manifest bundle was never offered, so even its vault copy
        // is deleted.
        if (transfer.direction == MessageDirection.OUT && transfer.manifestBundleHex.isEmpty()) {
            // Never offered anywhere: nothing needs this record again.
            transfer.vaultId?.let { vault.delete(it) }
            transfers.remove(transfer.id)
        }
    }

    // A segment reported unavailable ends the active download it belongs to.
    fun onSegmentUnavailable(segmentIdHex: String, peer: NodeId) {
        // Only an active incoming transfer from the reporting peer is ended; reports about other
        // transfers are ignored.
        val (transfer, _) = transfers.forSegment(MessageDirection.IN, segmentIdHex) ?: return
        if (transfer.peer != peer.toString() || transfer.state != TransferState.ACTIVE) return
        abandon(transfer, TransferState.UNAVAILABLE)
    }

    // ---- key changes --------------------------------------------------------------------------

    class KeyChangeResult(val adopted: Boolean, val resealedTexts: Int, val notSent: Int)

    // Adopts the contact's new keys. Queued outgoing bundles sealed under the old keys are
    // dropped; waiting texts are sealed again, everything else is marked not sent.
    fun acceptKeyChange(peer: NodeId): KeyChangeResult {
        /**
         * Null from the contact store means there was no change to adopt, and nothing else
         * happens.
         */
        node.contacts.acceptKeyChange(peer) ?: return KeyChangeResult(false, 0, 0)
        /**
         * After adopting the keys the contact must pass the usual checks; this throws if it is not
         * accepted.
         */
        val contact = requireContact(peer)
        val peerHex = peer.toString()
        var resealed = 0
        var notSent = 0
        /**
         * Only bundles still QUEUED for this peer count as stale; bundles in any other state are
         * left as they are.
         */
        val staleBundles = node.store.all().filter {
            it.role == BundleRole.OWN && it.peerNode == peerHex && it.state == BundleState.QUEUED
        }
        val staleIds = staleBundles.map { it.idHex }.toSet()
        for (message in threads.forPeer(peerHex)) {
            if (message.direction != MessageDirection.OUT || message.delivered || message.notSent) continue
            // Rows with no stale bundle are skipped and keep their state.
            if (message.bundleIds.none { it in staleIds }) continue
            // The stale bundles go either way.
            for (id in message.bundleIds.filter { it in staleIds }) {
                node.store.remove(id, tombstoneUntilHour = null)
            }
            val fileTransfer = transfers.forMessage(MessageDirection.OUT, peerHex, message.messageIdHex)
            // Only plain texts are sealed again, keeping their message id.
            if (message.kind == V2Kind.TEXT && message.attachment == null) {
                // A new creation time keeps the hour check on the receiving side true for the new
                // bundle, while the message id stays the same.
                val nowMs = clock()
                val wire = MessageV2(
                    kind = V2Kind.TEXT, flags = message.flags, createdMs = nowMs,
                    messageId = message.messageIdHex.hexToBytes(),
                    conversationId = ConversationIds.of(node.nodeId, peer),
                    replyTo = message.replyToHex?.hexToBytes(),
                    disappearSeconds = message.disappearSeconds, body = message.body
                )
                try {
                    val resealedBundle = queue(contact, wire.encode(), priorityClass = 0, ttlHours = 72, nowMs = nowMs)
                    // The row now lists only the new bundle, so receipts for it will match.
                    message.bundleIds.clear()
                    message.bundleIds.add(resealedBundle.idHex)
                    threads.save(message)
                    resealed++
                    continue
                } catch (e: MessagingV2QuotaException) {
                    // Falls through to the not-sent marker.
                }
            }
            // Files and texts that could not be sealed again end here; an outgoing file's transfer
            // is abandoned, releasing its segments and key.
            fileTransfer?.let { abandon(it, TransferState.ABANDONED) }
            message.notSent = true
            threads.save(message)
            notSent++
        }
        // Remaining stale bundles are removed too.
        for (bundle in staleBundles) if (node.store.get(bundle.idHex) != null)
            /**
             * Stale bundles not tied to any row, or left after the loop, are removed without a
             * tombstone.
             */
            node.store.remove(bundle.idHex, tombstoneUntilHour = null)
        node.notifyNewBundles()
        return KeyChangeResult(true, resealed, notSent)
    }

    // Sends a not-sent message again through the normal send path; the old row is deleted.
    fun retry(threadId: String): ThreadMessage {
        // Only an outgoing row marked not sent can be sent again; anything else throws.
        val old = threads.get(threadId) ?: throw IllegalArgumentException("Unknown message")
        require(old.direction == MessageDirection.OUT && old.notSent) { "Only a message that was not sent can be sent again" }
        val peer = NodeId.fromBytes(old.peerNode.hexToBytes())
        val replyTo = old.replyToHex?.hexToBytes()
        val attachment = old.attachment
        val sent = if (attachment == null) {
            // Sent again with default TTL and a new message id, keeping the reply target and
            // timer.
            sendText(peer, old.text, replyTo, old.disappearSeconds)
        } else {
            val vaultId = attachment.vaultId
            // A file can be sent again only while its complete vault copy exists.
            if (vaultId == null || vault.info(vaultId)?.complete != true)
                throw IllegalStateException("The file is no longer on this phone")
            // The vault copy is read back as a stream and goes through the full send path,
            // including quotas and a new vault file.
            sendFile(
                peer, { VaultInputStream(vault, vaultId) }, attachment.totalSize,
                presentation = attachment.presentation, name = attachment.name,
                mime = attachment.mime, width = attachment.width,
                height = attachment.height, durationMs = attachment.durationMs,
                thumbnail = attachment.thumbnail, disappearSeconds = old.disappearSeconds,
                replyTo = replyTo
            )
        }
        // The old row is deleted only after the new send succeeded. The new message has its own
        // vault file, so deleting the old one leaves it intact.
        deleteMessage(old.id)
        return sent
    }

    /**
     * Checks in order: no contact, then not accepted, then changed keys, then a legacy peer. The
     * first that applies decides, so a legacy peer with changed keys shows KEYS_CHANGED.
     */
    fun linkState(peer: NodeId): ConversationLinkState {
        val contact = node.contacts.get(peer) ?: return ConversationLinkState.NOT_A_CONTACT
        return when {
            contact.state != ContactState.ACCEPTED -> ConversationLinkState.CARD_PENDING
            contact.keysChanged -> ConversationLinkState.KEYS_CHANGED
            isLegacy(peer) -> ConversationLinkState.PEER_APP_OLDER
            else -> ConversationLinkState.READY
        }
    }
}
