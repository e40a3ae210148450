package com.example.bluetoothtest

import java.io.File
import java.util.BitSet
import java.util.Properties

/**
 * File-backed bundle storage: one directory per bundle under [root]
 * (`bundles/<idHex>/{header.bin, chunks.bin, meta.properties}`) plus one
 * sealed `seen.properties` holding the anti-replay set and delivered tags.
 * No database — the index lives in memory and is rebuilt from disk on open.
 *
 * Chunks are addressed by fixed offsets (`index * 8192` byte slots), so
 * writes are random-access and resumable. [clock] is injected.
 *
 * Locking: all public methods are `@Synchronized` on this store.
 */
class BundleStore(
    private val root: File,
    private val clock: () -> Long,
    private val cipher: AtRestCipher
) {
    private val bundlesDir = File(root, "bundles").apply { mkdirs() }
    private val seenFile = File(root, "seen.properties")
    private val bundles = LinkedHashMap<String, StoredBundle>()
    private val seen = HashMap<String, Int>()
    private val delivered = HashMap<String, String>()
    private val failed = LinkedHashMap<String, String>()
    private val unsynced = HashMap<String, Int>()

    init {
        root.mkdirs()
        // A directory that fails to load stays on disk and is recorded under its directory name.
        bundlesDir.listFiles()?.forEach { dir ->
            runCatching { load(dir) }
                .onSuccess { bundles[it.idHex] = it }
                .onFailure { failed[dir.name] = it.message ?: it.javaClass.simpleName }
        }
        readSealedProperties(seenFile, cipher).forEach { (key, value) ->
            val keyText = key as String
            val text = value as String
            if (keyText.startsWith(DELIVERED_PREFIX)) {
                delivered[keyText.removePrefix(DELIVERED_PREFIX)] = text
            } else {
                seen[keyText] = text.toInt()
            }
        }
        // A delivered tag is kept only while its id is still in the anti-replay set. Tags whose
        // seen entry is gone are dropped here, as they are in sweep.
        delivered.keys.retainAll(seen.keys)
    }

    @Synchronized
    operator fun get(idHex: String): StoredBundle? = bundles[idHex]

    @Synchronized
    fun failed(): Map<String, String> = failed.toMap()

    @Synchronized
    fun all(): List<StoredBundle> = bundles.values.toList()

    @Synchronized
    fun byPrefix(prefix: ByteArray): List<StoredBundle> {
        val hex = sfHex(prefix)
        return bundles.values.filter { it.idHex.startsWith(hex) }
    }

    @Synchronized
    fun isSeen(idHex: String): Boolean = idHex in seen

    @Synchronized
    fun deliveredTag(idHex: String): String? = if (idHex in seen) delivered[idHex] else null

    @Synchronized
    fun markDelivered(idHex: String, tagHex: String) {
        // Short-circuit: the tag is stored only for ids already seen. The file is rewritten only
        // when the tag actually changes, because put returns the previous tag.
        if (idHex in seen && delivered.put(idHex, tagHex) != tagHex) saveSeen()
    }

    @Synchronized
    fun seenByPrefix(prefix: ByteArray): String? {
        val hex = sfHex(prefix)
        // When several ids match, the one returned follows HashMap iteration order.
        return seen.keys.firstOrNull { it.startsWith(hex) }
    }

    @Synchronized
    fun usage(role: BundleRole): Long =
        bundles.values.filter { it.role == role }.sumOf { it.header.storedBytes }

    @Synchronized
    fun foreignUsageFrom(neighbor: String): Long =
        bundles.values
            .filter { it.role == BundleRole.FOREIGN && it.fromNeighbor == neighbor }
            .sumOf { it.header.storedBytes }

    @Synchronized
    fun foreignUsageForTag(tag: ByteArray): Long =
        bundles.values
            .filter { it.role == BundleRole.FOREIGN && it.header.tags.any { it.contentEquals(tag) } }
            .sumOf { it.header.storedBytes }

    /** Admit an outgoing bundle, rejecting it if own storage would exceed [quotaBytes]. */
    @Synchronized
    fun putOwn(
        sealed: SealedBundle,
        recipient: NodeId,
        limits: StoreForwardLimits,
        quotaBytes: Long = limits.ownQuotaBytes
    ): StoredBundle {
        require(usage(BundleRole.OWN) + sealed.header.storedBytes <= quotaBytes) {
            "Outgoing message storage is full"
        }
        val now = clock()
        val bundle = StoredBundle(
            header = sealed.header,
            role = BundleRole.OWN,
            state = BundleState.QUEUED,
            present = ChunkBitmap.full(sealed.header.chunkCount),
            receivedAtMs = now,
            lastProgressMs = now,
            fromNeighbor = null,
            peerNode = recipient.toString()
        )
        val dir = dirOf(bundle.idHex).apply { mkdirs() }
        atomicWrite(File(dir, HEADER), sealed.header.encoded)
        openRandomAccess(File(dir, CHUNKS), "rw").use { file ->
            sealed.chunks.forEachIndexed { index, chunk ->
                file.seek(index * 8192L)
                file.write(chunk)
            }
            // Sync the chunk data before saveMeta writes a full bitmap.
            file.fd.sync()
        }
        saveMeta(bundle)
        bundles[bundle.idHex] = bundle
        return bundle
    }

    /**
     * Start (or resume) receiving a bundle. Idempotent: an already known
     * bundle is returned as it is.
     */
    @Synchronized
    fun beginReceive(header: BundleHeader, role: BundleRole, fromNeighbor: String): StoredBundle {
        val idHex = sfHex(header.bundleId)
        // An existing bundle is returned unchanged, even if role or fromNeighbor differ.
        bundles[idHex]?.let { return it }
        val now = clock()
        val bundle = StoredBundle(
            header = header,
            role = role,
            state = BundleState.RECEIVING,
            present = BitSet(header.chunkCount),
            receivedAtMs = now,
            lastProgressMs = now,
            fromNeighbor = fromNeighbor,
            peerNode = null
        )
        val dir = dirOf(idHex).apply { mkdirs() }
        // The header is written before the metadata. load needs both files and records the
        // directory as failed otherwise.
        atomicWrite(File(dir, HEADER), header.encoded)
        saveMeta(bundle)
        bundles[idHex] = bundle
        return bundle
    }

    /**
     * Bytes are only accepted if the header verifies them for their slot.
     */
    @Synchronized
    fun writeChunk(idHex: String, index: Int, ciphertext: ByteArray): ChunkWriteResult {
        val bundle = bundles[idHex] ?: return ChunkWriteResult.UNKNOWN_BUNDLE
        // Verification runs before the duplicate check, so bytes that fail it are never written,
        // even into a filled slot.
        if (!bundle.header.verifyChunk(index, ciphertext)) return ChunkWriteResult.POISONED
        if (bundle.present.get(index)) return ChunkWriteResult.DUPLICATE
        openRandomAccess(File(dirOf(idHex), CHUNKS), "rw").use { file ->
            file.seek(index * 8192L)
            file.write(ciphertext)
        }
        bundle.present.set(index)
        bundle.lastProgressMs = clock()
        // Sync the chunk data and rewrite the metadata (whose bitmap drives
        // resume) only every SYNC_EVERY_CHUNKS writes or on completion.
        val pending = (unsynced[idHex] ?: 0) + 1
        unsynced[idHex] = pending
        // Up to 15 accepted chunks may be missing from the persisted bitmap after a crash. On
        // resume they are simply requested again.
        if (pending >= SYNC_EVERY_CHUNKS || bundle.complete) saveMeta(bundle)
        return ChunkWriteResult.ACCEPTED
    }

    /** Persist deferred chunk-progress metadata. */
    @Synchronized
    fun flushAll() {
        for (idHex in unsynced.keys.toList()) {
            val bundle = bundles[idHex]
            // Ids whose bundle is gone are dropped without writing anything.
            if (bundle != null) saveMeta(bundle) else unsynced.remove(idHex)
        }
    }

    /**
     * A stored record contained unusable data. Own bundles become FAILED with
     * the reason recorded; other bundles are deleted.
     */
    @Synchronized
    fun markCorrupt(idHex: String, reason: String) {
        val bundle = bundles[idHex] ?: return
        if (bundle.role == BundleRole.OWN) {
            bundle.state = BundleState.FAILED
            failed[idHex] = reason
            saveMeta(bundle)
        } else {
            // Non-own bundles are deleted without a seen entry, so they can be received again.
            remove(idHex, tombstoneUntilHour = null)
        }
    }

    @Synchronized
    fun readChunk(idHex: String, index: Int): ByteArray? {
        val bundle = bundles[idHex] ?: return null
        if (!bundle.present.get(index)) return null
        openRandomAccess(File(dirOf(idHex), CHUNKS), "r").use { file ->
            file.seek(index * 8192L)
            // Read exactly this chunk's ciphertext length, taken from the header.
            val buffer = ByteArray(bundle.header.chunkCiphertextBytes(index))
            file.readFully(buffer)
            return buffer
        }
    }

    @Synchronized
    fun chunks(idHex: String): List<ByteArray> {
        val bundle = requireNotNull(bundles[idHex]) { "Unknown bundle" }
        // Throws if any chunk is not yet present.
        return List(bundle.chunkCount) { index ->
            requireNotNull(readChunk(idHex, index)) { "Chunk $index is missing" }
        }
    }

    @Synchronized
    fun update(idHex: String, state: BundleState, peerNode: String? = null) {
        val bundle = bundles[idHex] ?: return
        bundle.state = state
        peerNode?.let { bundle.peerNode = it }
        saveMeta(bundle)
    }

    /**
     * Delete a bundle (and, only when [tombstoneUntilHour] is non-null, add it to
     * the anti-replay set until that hour).
     */
    @Synchronized
    fun remove(idHex: String, tombstoneUntilHour: Int?) {
        bundles.remove(idHex)
        unsynced.remove(idHex)
        failed.remove(idHex)
        dirOf(idHex).deleteRecursively()
        if (tombstoneUntilHour != null) {
            // Keep the later of the two hours. Int.MIN_VALUE stands in for a missing entry.
            seen[idHex] = maxOf(tombstoneUntilHour, seen[idHex] ?: Int.MIN_VALUE)
            saveSeen()
        }
    }

    @Synchronized
    fun markSeen(idHex: String, untilHour: Int) {
        seen[idHex] = maxOf(untilHour, seen[idHex] ?: Int.MIN_VALUE)
        saveSeen()
    }

    /**
     * Expiry sweep: drop bundles past their stored-until hour (own bundles
     * included) and prune anti-replay entries whose hour already passed.
     * Returns the ids removed.
     */
    @Synchronized
    fun sweep(limits: StoreForwardLimits): List<String> {
        val nowHour = StoreForwardFormat.hourOf(clock())
        // Collect the ids first, because remove mutates bundles.
        val expired = bundles.values
            .filter { nowHour >= it.storedUntilHour(limits.maxStoreHours) }
            .map { it.idHex }
        expired.forEach { remove(it, tombstoneUntilHour = null) }
        // An entry whose hour equals nowHour is pruned, which matches the >= used for bundle
        // expiry.
        if (seen.values.removeAll { it <= nowHour }) {
            delivered.keys.retainAll(seen.keys)
            saveSeen()
        }
        // Failed records whose bundle is gone keep their diagnosis and data
        // for one maximum-store window, then their storage is reclaimed.
        for (id in failed.keys.filter { it !in bundles }) {
            val dir = dirOf(id)
            // For example, 72 max-store hours is 259,200,000 ms since the directory was last
            // modified.
            if (!dir.exists() || clock() - dir.lastModified() > limits.maxStoreHours * 3_600_000L) {
                dir.deleteRecursively()
                failed.remove(id)
            }
        }
        return expired
    }

    /**
     * Enforce the foreign quota before admitting [bytesNeeded]: expire first,
     * then evict stalled partials first, then higher priority classes, ties to
     * the older record. Evicted bundles are marked seen. Returns whether the
     * bytes now fit.
     */
    @Synchronized
    fun makeRoomForForeign(bytesNeeded: Long, limits: StoreForwardLimits): Boolean {
        // Expire first. Expired bundles are removed without a seen entry, so they never count as
        // evictions.
        sweep(limits)
        val now = clock()
        if (foreignUsage() + bytesNeeded <= limits.foreignQuotaBytes) return true
        val candidates = bundles.values
            .filter { it.role == BundleRole.FOREIGN }
            .sortedWith(
                compareBy(
                    { if (it.state == BundleState.RECEIVING && now - it.lastProgressMs >= limits.stalledPartialMs) 0 else 1 },
                    { -it.header.priorityClass },
                    { it.receivedAtMs }
                )
            )
        for (candidate in candidates) {
            // Re-check before each eviction so that eviction stops as soon as the bytes fit.
            if (foreignUsage() + bytesNeeded <= limits.foreignQuotaBytes) break
            // Evicted bundles are marked seen until their own stored-until hour, so they are not
            // accepted again while they are still valid.
            remove(candidate.idHex, tombstoneUntilHour = candidate.storedUntilHour(limits.maxStoreHours))
        }
        // This can still be false, for example when bytesNeeded alone exceeds the foreign quota.
        return foreignUsage() + bytesNeeded <= limits.foreignQuotaBytes
    }

    private fun foreignUsage(): Long = usage(BundleRole.FOREIGN)

    private fun dirOf(idHex: String): File = File(bundlesDir, idHex)

    private fun saveMeta(bundle: StoredBundle) {
        // Data before metadata: the bitmap must never claim more than is
        // durably on disk.
        if ((unsynced.remove(bundle.idHex) ?: 0) > 0) {
            openRandomAccess(File(dirOf(bundle.idHex), CHUNKS), "rw").use { it.fd.sync() }
        }
        val properties = Properties().apply {
            setProperty("role", bundle.role.name)
            setProperty("state", bundle.state.name)
            setProperty("present", sfHex(bundle.bitmap()))
            setProperty("receivedAtMs", bundle.receivedAtMs.toString())
            setProperty("lastProgressMs", bundle.lastProgressMs.toString())
            bundle.fromNeighbor?.let { setProperty("fromNeighbor", it) }
            bundle.peerNode?.let { setProperty("peerNode", it) }
        }
        writeSealedProperties(File(dirOf(bundle.idHex), META), cipher, properties)
    }

    private fun load(dir: File): StoredBundle {
        val header = BundleHeader.decode(File(dir, HEADER).readBytes(), true)
        // A mismatch throws, and init records the directory under failed.
        require(sfHex(header.bundleId) == dir.name) { "Bundle directory does not match its header" }
        val meta = readSealedProperties(File(dir, META), cipher)
        return StoredBundle(
            header = header,
            role = BundleRole.valueOf(meta.getProperty("role")),
            state = BundleState.valueOf(meta.getProperty("state")),
            present = ChunkBitmap.decode(hexToBytes(meta.getProperty("present")), header.chunkCount),
            receivedAtMs = meta.getProperty("receivedAtMs").toLong(),
            lastProgressMs = meta.getProperty("lastProgressMs").toLong(),
            fromNeighbor = meta.getProperty("fromNeighbor"),
            peerNode = meta.getProperty("peerNode")
        )
    }

    private fun saveSeen() {
        val properties = Properties()
        seen.forEach { (id, hour) -> properties.setProperty(id, hour.toString()) }
        delivered.forEach { (id, tag) -> properties.setProperty(DELIVERED_PREFIX + id, tag) }
        writeSealedProperties(seenFile, cipher, properties)
    }

    private companion object {
        const val HEADER = "header.bin"
        const val CHUNKS = "chunks.bin"
        const val META = "meta.properties"
        const val DELIVERED_PREFIX = "delivered."
        const val SYNC_EVERY_CHUNKS = 16
    }
}
