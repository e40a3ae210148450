package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.security.PublicKey
import java.security.SecureRandom

/**
 * Seals and opens one store-and-forward bundle: a KEY SLOT per recipient, then the
 * content under a random key.
 *
 * SLOT = tag || epub || C1 || C2:
 *   C1 = AEAD(K1, 0, senderMailbox || senderNodeId)                            AAD hdr||0||tag
 *   K1 = HKDF(ECDH(eph,rmb), salt, DOMAIN || "/sender" || recipientNodeId)
 *   C2 = AEAD(K2, 0, contentKey)                                               AAD hdr||0||tag||C1
 *   K2 = HKDF(K1 || ECDH(sender,rmb), salt, DOMAIN || "/content-key" || senderNodeId || recipientNodeId)
 *   salt = SHA-256(DOMAIN || epub || rmb)
 *
 * The message body is encrypted in 8176-byte chunks under `contentKey` (AAD = index||count).
 * The sender is read only from inside the opened slot — there is no outer copy.
 */
object StoreForwardSeal {

    private val KU_INFO: ByteArray = StoreForwardFormat.DOMAIN + "/sender".toByteArray(Charsets.US_ASCII)
    private val KEY_INFO: ByteArray = StoreForwardFormat.DOMAIN + "/content-key".toByteArray(Charsets.US_ASCII)

    /**
     * Seals [message] as a version 2 bundle for one [recipientMailbox].
     *
     * @param senderNodeId node id written INSIDE the slot (never in the outer header).
     */
    fun seal(
        message: BundleMessage,
        sender: MailboxKey,
        senderNodeId: NodeId,
        recipientMailbox: PublicKey,
        recipientNodeId: NodeId,
        pairSecret: ByteArray,
        nowMs: Long,
        ttlHours: Int = 72,
        random: SecureRandom = SecureRandom(),
    ): SealedBundle {
        return sealInner(
            inner = message.encode(),
            priorityClass = message.kind.priorityClass,
            version = 2,
            sender = sender,
            senderNodeId = senderNodeId,
            recipientMailbox = recipientMailbox,
            recipientNodeId = recipientNodeId,
            pairSecret = pairSecret,
            nowMs = nowMs,
            ttlHours = ttlHours,
            random = random,
        )
    }

    /**
     * Seals a v3 slot bundle: [inner] is sealed as-is under a fresh content key wrapped
     * in exactly one slot — the same slot construction the v2 path uses.
     *
     * @param inner the opaque inner bytes.
     * @param priorityClass the bundle class, 0..3.
     */
    fun sealV3(
        inner: ByteArray,
        priorityClass: Int,
        sender: MailboxKey,
        senderNodeId: NodeId,
        recipientMailbox: PublicKey,
        recipientNodeId: NodeId,
        pairSecret: ByteArray,
        nowMs: Long,
        ttlHours: Int,
        random: SecureRandom = SecureRandom(),
    ): SealedBundle {
        // Class 4 is what sealBulk writes for slotless bundles.
        require(priorityClass in 0..3) { "A slot bundle is class 0-3" }
        return sealInner(
            inner = inner,
            priorityClass = priorityClass,
            version = 3,
            sender = sender,
            senderNodeId = senderNodeId,
            recipientMailbox = recipientMailbox,
            recipientNodeId = recipientNodeId,
            pairSecret = pairSecret,
            nowMs = nowMs,
            ttlHours = ttlHours,
            random = random,
        )
    }

    /** Shared padding, 8176-byte chunk encryption and one-slot wrap. */
    private fun sealInner(
        inner: ByteArray,
        priorityClass: Int,
        version: Int,
        sender: MailboxKey,
        senderNodeId: NodeId,
        recipientMailbox: PublicKey,
        recipientNodeId: NodeId,
        pairSecret: ByteArray,
        nowMs: Long,
        ttlHours: Int,
        random: SecureRandom,
    ): SealedBundle {
        require(ttlHours in 1..336) { "Invalid message lifetime" }

        val padded = StoreForwardFormat.paddedLength(inner.size)
        // 2093056 is 256 × 8176, so a bundle holds at most 256 chunks, which keeps the 16-bit
        // index and count in chunkAad in range.
        require(padded <= 2093056) { "Message exceeds the 2 MiB bundle limit" }
        // Padded chunk value: [u32 innerLen][inner][zeros].
        val chunk = ByteArray(padded)
        // Big-endian u32 length prefix; decryptInner reads it back with readInt and treats every
        // byte after the inner bytes as padding that must be zero.
        writeInt(chunk, 0, inner.size)
        System.arraycopy(inner, 0, chunk, 4, inner.size)

        val chunkCount = StoreForwardFormat.chunkCount(padded)
        val contentKey = ByteArray(32)
        random.nextBytes(contentKey)

        val chunkBodies = sealChunks(chunk, contentKey, chunkCount)
        // The padded plaintext is no longer needed once the chunks are sealed, so it is zeroed.
        chunk.fill(0)
        val hashes = chunkBodies.map { StoreForwardFormat.chunkHash(it) }

        val createdHour = StoreForwardFormat.hourOf(nowMs)
        val expiryHour = createdHour + ttlHours
        // The tag comes from the pair secret and the creation day, so it changes once a day for
        // the same pair.
        val tag = StoreForwardTags.tag(pairSecret, StoreForwardFormat.dayOfHour(createdHour))
        // AAD binds the fixed fields, the reserved byte, and the tag.
        val aad = BundleHeader.fixedFields(
            createdHour, expiryHour, priorityClass, padded, chunkCount, 1, hashes, version
        ) + byteArrayOf(0) + tag

        val slot = sealSlot(tag, aad, sender, senderNodeId, recipientMailbox, recipientNodeId, contentKey, random)
        // The content key now lives only inside C2.
        contentKey.fill(0)

        val header = BundleHeader.build(
            createdHour, expiryHour, priorityClass, padded, listOf(slot), hashes, version,
        )
        return SealedBundle(header, chunkBodies)
    }

    /** Encrypts [plaintext] in 8176-byte chunks under [key], AAD = index || count. */
    private fun sealChunks(plaintext: ByteArray, key: ByteArray, chunkCount: Int): List<ByteArray> {
        val chunks = ArrayList<ByteArray>(chunkCount)
        for (i in 0 until chunkCount) {
            // Chunk i covers bytes [i*8176, (i+1)*8176), and the last chunk may be shorter; for
            // example, 10000 padded bytes give a 8176-byte chunk and a 1824-byte chunk.
            val start = i * 8176
            val end = minOf(plaintext.size, start + 8176)
            // The nonce is the chunk index, and the AAD binds the index and count, so reordering,
            // dropping or appending chunks fails decryption.
            chunks.add(MeshAead.encrypt(key, i.toLong(), plaintext.copyOfRange(start, end), chunkAad(i, chunkCount)))
        }
        return chunks
    }

    /**
     * Segment bundle: the content key is [segmentKey] instead of a slot.
     * Version 3, class 4, [pairTag] in the header, zero slots.
     */
    fun sealBulk(
        inner: ByteArray,
        paddedLength: Int,
        segmentKey: ByteArray,
        pairTag: ByteArray,
        nowMs: Long,
        ttlHours: Int,
    ): SealedBundle {
        require(ttlHours in 1..336) { "Invalid message lifetime" }
        require(segmentKey.size == 32 && pairTag.size == 8)
        // The padded length must hold the 4-byte prefix plus the inner bytes, within the 256-chunk
        // limit.
        require(inner.size + 4 <= paddedLength && paddedLength <= 2093056) {
            "Invalid segment padding"
        }
        // Segment padded chunk value: [u32 innerLen][inner][zeros].
        val chunk = ByteArray(paddedLength)
        writeInt(chunk, 0, inner.size)
        System.arraycopy(inner, 0, chunk, 4, inner.size)
        val chunkCount = StoreForwardFormat.chunkCount(paddedLength)
        val chunkBodies = sealChunks(chunk, segmentKey, chunkCount)
        chunk.fill(0)
        val createdHour = StoreForwardFormat.hourOf(nowMs)
        val header = BundleHeader.build(
            createdHour, createdHour + ttlHours, 4, paddedLength, emptyList(),
            chunkBodies.map { StoreForwardFormat.chunkHash(it) }, 3, pairTag,
        )
        return SealedBundle(header, chunkBodies)
    }

    /**
     * Opens a segment bundle under [segmentKey]: chunks → padded plaintext →
     * inner bytes. The shared decrypt core, minus the per-slot unwrap.
     */
    fun openBulk(header: BundleHeader, chunks: List<ByteArray>, segmentKey: ByteArray): ByteArray {
        require(header.isBulk) { "Not a bulk bundle" }
        require(chunks.size == header.chunkCount) { "Bundle is incomplete" }
        // Hashes are checked before any decryption, so a damaged chunk is rejected without
        // touching a key.
        chunks.forEachIndexed { i, c -> require(header.verifyChunk(i, c)) { "Chunk $i failed its hash" } }
        return decryptInner(header, chunks, segmentKey)
    }

    /**
     * Verifies the chunks, opens a key slot and decrypts the content WITHOUT parsing
     * the plaintext; the sender must be a known contact.
     */
    fun openRaw(
        header: BundleHeader,
        chunks: List<ByteArray>,
        recipient: MailboxKey,
        recipientNodeId: NodeId,
        isKnownSender: (senderNodeId: NodeId, senderMailbox: ByteArray) -> Boolean,
    ): OpenedRaw {
        require(!header.isBulk) { "A bulk bundle has no key slot" }
        require(chunks.size == header.chunkCount) { "Bundle is incomplete" }
        // Hashes are checked before any slot is tried.
        chunks.forEachIndexed { i, c -> require(header.verifyChunk(i, c)) { "Chunk $i failed its hash" } }
        val auth = authenticate(header, recipient, recipientNodeId, isKnownSender)
        val contentKey = auth.contentKey
        try {
            // The finally block zeroes the content key even when decryptInner throws.
            return OpenedRaw(auth.senderNodeId, auth.senderMailbox, decryptInner(header, chunks, contentKey))
        } finally {
            contentKey.fill(0)
        }
    }

    /**
     * The shared slot walk: tries each slot until one opens, and requires the sender it
     * names to be a KNOWN contact.
     */
    fun authenticate(
        header: BundleHeader,
        recipient: MailboxKey,
        recipientNodeId: NodeId,
        isKnownSender: (senderNodeId: NodeId, senderMailbox: ByteArray) -> Boolean,
    ): AuthenticatedSlot {
        var lastFailure: Exception? = null
        for (slotIndex in header.slots.indices) {
            val auth = try {
                openSlot(header, slotIndex, recipient, recipientNodeId)
            } catch (e: Exception) {
                // A slot meant for another recipient fails AEAD here; the walk moves on, and only
                // the last failure is kept as the cause.
                lastFailure = e
                null
            } ?: continue
            val (senderMailbox, senderNodeId, contentKey) = auth
            if (!isKnownSender(senderNodeId, senderMailbox)) {
                contentKey.fill(0)
                // An authenticated slot naming a non-contact rejects the whole bundle.
                throw IllegalArgumentException("Sender is not a known contact")
            }
            return AuthenticatedSlot(senderNodeId, senderMailbox, contentKey)
        }
        // With zero slots the cause is null.
        throw IllegalArgumentException("No key slot opens for this recipient", lastFailure)
    }

    /**
     * Opens a VERSION-2 DM bundle and decodes its BSM1.
     */
    fun open(
        header: BundleHeader,
        chunks: List<ByteArray>,
        recipient: MailboxKey,
        recipientNodeId: NodeId,
        isKnownSender: (senderNodeId: NodeId, senderMailbox: ByteArray) -> Boolean,
    ): OpenedBundle {
        require(header.version == 2) { "Only a version 2 bundle holds a BSM1" }
        val raw = openRaw(header, chunks, recipient, recipientNodeId, isKnownSender)
        return OpenedBundle(raw.senderNodeId, raw.senderMailbox, BundleMessage.decode(raw.inner))
    }

    /** Reassembles + strips padding, for v2 and v3 alike (identical padded format). */
    private fun decryptInner(header: BundleHeader, chunks: List<ByteArray>, contentKey: ByteArray): ByteArray {
        val padded = ByteArrayOutputStream(header.paddedLength)
        // Each chunk must decrypt under its own index and the header's count; one failure aborts
        // the whole open.
        chunks.forEachIndexed { i, c -> padded.write(MeshAead.decrypt(contentKey, i.toLong(), c, chunkAad(i, header.chunkCount))) }
        val paddedBytes = padded.toByteArray()
        val innerLen = readInt(paddedBytes, 0)
        // A length read with the high bit set comes out negative and is rejected here, as is one
        // larger than the content after the prefix.
        require(innerLen >= 0 && innerLen <= paddedBytes.size - 4) { "Invalid padded content length" }
        // Check the padding is ALL zero, not merely sized right.
        for (i in 4 + innerLen until paddedBytes.size) {
            require(paddedBytes[i] == 0.toByte()) { "Invalid padding" }
        }
        return paddedBytes.copyOfRange(4, 4 + innerLen)
    }

    /**
     * Builds one key slot wrapping [contentKey] for [recipientMailbox]:
     * tag || epub || C1 || C2.
     */
    private fun sealSlot(
        tag: ByteArray,
        aad: ByteArray,
        sender: MailboxKey,
        senderNodeId: NodeId,
        recipientMailbox: PublicKey,
        recipientNodeId: NodeId,
        contentKey: ByteArray,
        random: SecureRandom,
    ): ByteArray {
        val ephemeral = generateEcKeyPair(random)
        val ePub = P256Points.compress(ephemeral.public)
        // The salt binds the ephemeral key and the recipient key; openSlot recomputes it from the
        // recipient's own compressed public key.
        val salt = slotSalt(ePub, P256Points.compress(recipientMailbox))

        val z1 = SoftwareMailboxKey(ephemeral).agree(recipientMailbox)
        // The recipient node id is part of the info, so the slot opens only for the node id it was
        // sealed for.
        val k1 = sfHkdf(z1, salt, KU_INFO + recipientNodeId.toByteArray(), 32)
        val c1 = MeshAead.encrypt(k1, 0L, sender.compressedPublic + senderNodeId.toByteArray(), aad)

        val z2 = sender.agree(recipientMailbox)
        // K2 mixes K1 with the static sender–recipient ECDH, so a valid C2 needs the sender's
        // private mailbox key; the info also binds both node ids.
        val kKey = sfHkdf(k1 + z2, salt, KEY_INFO + senderNodeId.toByteArray() + recipientNodeId.toByteArray(), 32)
        // C1 is in the AAD, so C2 cannot be moved under a different sender record.
        val c2 = MeshAead.encrypt(kKey, 0L, contentKey, aad + c1)

        // Shared secrets and derived keys are zeroed once both ciphertexts exist.
        listOf(z1, k1, z2, kKey).forEach { it.fill(0) }
        return tag + ePub + c1 + c2
    }

    /**
     * Opens slot [slotIndex], returning the sender mailbox, sender node id and transient
     * content key. Throws if the slot is not for this recipient.
     */
    private fun openSlot(
        header: BundleHeader,
        slotIndex: Int,
        recipient: MailboxKey,
        recipientNodeId: NodeId,
    ): Triple<ByteArray, NodeId, ByteArray> {
        val scratch = arrayOfNulls<ByteArray>(4)
        val slot = header.slots[slotIndex]
        // The first 8 bytes are the tag and the next 33 are the compressed ephemeral point,
        // matching the tag + ePub + c1 + c2 order in sealSlot.
        var cursor = 8
        val ePub = slot.copyOfRange(cursor, cursor + 33); cursor += 33
        // C1 is read as exactly 65 bytes, so the sender mailbox and node id plus the AEAD overhead
        // must encrypt to that size.
        val c1Length = 65
        val c1 = slot.copyOfRange(cursor, cursor + c1Length); cursor += c1Length
        val c2 = slot.copyOfRange(cursor, slot.size)
        val aad = header.slotAad(slotIndex)
        val salt = slotSalt(ePub, recipient.compressedPublic)

        val ePublicKey = P256Points.decompress(ePub)
        val z1 = recipient.agree(ePublicKey)
        val k1 = sfHkdf(z1, salt, KU_INFO + recipientNodeId.toByteArray(), 32)

        val contact = MeshAead.decrypt(k1, 0L, c1, aad)   // throws for a non-recipient
        scratch[0] = z1
        scratch[1] = k1
        // The first 33 bytes are the compressed sender mailbox; the rest is the sender node id.
        val senderMailbox = contact.copyOf(33)
        val senderNodeId = NodeId.fromBytes(contact.copyOfRange(33, contact.size))

        val senderKey = P256Points.decompress(senderMailbox)
        // The sender node id used in the K2 info comes from the opened C1, so a C1 that names
        // another node derives a different key and C2 fails.
        val z2 = recipient.agree(senderKey)
        val kKey = sfHkdf(k1 + z2, salt, KEY_INFO + senderNodeId.toByteArray() + recipientNodeId.toByteArray(), 32)
        scratch[2] = z2

        val content = aad + c1
        scratch[3] = kKey
        val contentKey = MeshAead.decrypt(kKey, 0L, c2, content)
        scratch.forEach { it?.fill(0) }
        return Triple(senderMailbox, senderNodeId, contentKey)
    }

    private fun slotSalt(ePub: ByteArray, recipientPub: ByteArray): ByteArray =
        sfSha256(StoreForwardFormat.DOMAIN + ePub + recipientPub)

    /**
     * Index and count are each written as 16-bit big-endian values; for example, index 1 of 2
     * chunks gives 00 01 00 02.
     */
    private fun chunkAad(index: Int, chunkCount: Int): ByteArray =
        byteArrayOf(
            (index ushr 8).toByte(), index.toByte(),
            (chunkCount ushr 8).toByte(), chunkCount.toByte(),
        )

    private fun writeInt(bytes: ByteArray, offset: Int, value: Int) {
        for (i in 0..3) bytes[offset + i] = (value ushr (8 * (3 - i))).toByte()
    }

    private fun readInt(bytes: ByteArray, offset: Int): Int {
        var v = 0
        for (i in 0..3) v = (v shl 8) or (bytes[offset + i].toInt() and 0xff)
        return v
    }
}
