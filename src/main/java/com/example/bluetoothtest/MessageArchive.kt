/*
 * Keeps user messages as encrypted file pairs in one directory: a body file with the sealed
 * encoded message and a meta file with a sealed summary. An in-memory index of summaries keyed by
 * bundle id answers paging, counting, size and lookup queries without opening bodies. The index is
 * filled from the meta files on first use. Every public method is synchronized on the archive, and
 * save, delete and sweep change files and index together.
 */
package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

/** Sealed storage for user messages. Summaries stay bounded, while bodies and previews are ciphertext. */
class MessageArchive(private val dir: File, private val cipher: AtRestCipher) {
    /**
     * Null until the first loadedIndex call, after which it is the only view used, so files
     * changed in dir by other means go unnoticed.
     */
    private var index: MutableMap<String, ArchivedSummary>? = null

    init {
        dir.mkdirs()
        // Removes leftover files ending in .tmp before the index is ever loaded.
        dir.listFiles { f -> f.name.endsWith(".tmp") }?.forEach { it.delete() }
    }

    @Synchronized
    fun save(entry: ArchivedMessage, quotaBytes: Long) {
        val summary = ArchivedSummary(
            bundleIdHex = entry.bundleIdHex,
            direction = entry.direction,
            peerNode = entry.peerNode,
            receivedMs = entry.receivedMs,
            createdMs = entry.message.createdMs,
            kind = entry.message.kind,
            mime = entry.message.mime,
            bodyBytes = entry.message.body.size,
            expiryHour = entry.expiryHour,
            preview = if (entry.message.kind == MessageKind.TEXT)
                entry.message.body.toString(Charsets.UTF_8).take(PREVIEW_CHARS) else "",
        )
        // The old size for the same id is subtracted because saving overwrites it. For example,
        // with 900 bytes used and a quota of 1000, replacing a 200-byte entry with a 250-byte one
        // gives 950, which passes.
        val replacedBytes = loadedIndex()[entry.bundleIdHex]?.storedBytes ?: 0L
        require(bytes() - replacedBytes + summary.storedBytes <= quotaBytes) { "Message storage is full" }
        // The body is written before the meta file; if only the body lands, loadedIndex later
        // finds no valid summary for it and deletes it as an orphan.
        WipeGuard.guardedWrite("message archive") {
            atomicWrite(bodyFile(entry.bundleIdHex), cipher.seal(entry.message.encode()))
            atomicWrite(metaFile(entry.bundleIdHex), cipher.seal(encodeSummary(summary)))
        }
        // Reached only after both writes return, so a throwing write leaves the previous summary
        // indexed.
        loadedIndex()[entry.bundleIdHex] = summary
    }

    /**
     * Newest receivedMs comes first, with createdMs breaking ties; an offset past the end yields
     * an empty list.
     */
    @Synchronized
    fun page(
        offset: Int,
        limit: Int,
        direction: MessageDirection? = null,
    ): List<ArchivedSummary> = loadedIndex().values
        .filter { direction == null || it.direction == direction }
        .sortedWith(compareByDescending<ArchivedSummary> { it.receivedMs }.thenByDescending { it.createdMs })
        .drop(offset)
        .take(limit)

    @Synchronized
    fun count(direction: MessageDirection? = null): Int =
        loadedIndex().values.count { direction == null || it.direction == direction }

    @Synchronized
    fun load(bundleIdHex: String): ArchivedMessage? {
        val summary = loadedIndex()[bundleIdHex] ?: return null
        // A missing or undecryptable body yields null, but its summary stays in the index.
        val message = runCatching {
            BundleMessage.decode(cipher.open(bodyFile(bundleIdHex).readBytes()))
        }.getOrNull() ?: return null
        return ArchivedMessage(
            bundleIdHex = bundleIdHex,
            direction = summary.direction,
            peerNode = summary.peerNode,
            receivedMs = summary.receivedMs,
            expiryHour = summary.expiryHour,
            message = message,
        )
    }

    @Synchronized
    fun contains(bundleIdHex: String): Boolean = loadedIndex().containsKey(bundleIdHex)

    @Synchronized
    fun delete(bundleIdHex: String): Boolean {
        // Both files are removed even when the id was not indexed; the result says only whether
        // the index held it.
        val removed = loadedIndex().remove(bundleIdHex) != null
        metaFile(bundleIdHex).delete()
        bodyFile(bundleIdHex).delete()
        return removed
    }

    @Synchronized
    fun bytes(direction: MessageDirection? = null): Long =
        loadedIndex().values.filter { direction == null || it.direction == direction }.sumOf { it.storedBytes }

    @Synchronized
    fun sweep(nowHour: Int): List<String> {
        // Ids are collected first so delete can change the index without iterating it. An entry is
        // due once nowHour reaches its expiry, so expiryHour 10 expires at nowHour 10.
        val expired = loadedIndex().values.filter { nowHour >= it.expiryHour }.map { it.bundleIdHex }
        expired.forEach(::delete)
        return expired
    }

    private fun loadedIndex(): MutableMap<String, ArchivedSummary> {
        index?.let { return it }
        val loaded = HashMap<String, ArchivedSummary>()
        val summaryFiles = dir.listFiles { f -> f.name.endsWith(".meta") }.orEmpty()
        for (meta in summaryFiles) {
            val id = meta.name.removeSuffix(".meta")
            val summary = runCatching { decodeSummary(cipher.open(meta.readBytes())) }.getOrNull()
            // A meta file that fails to decrypt or decode, names a different id, or has no body is
            // deleted together with its body.
            if (summary == null || summary.bundleIdHex != id || !bodyFile(id).exists()) {
                meta.delete()
                bodyFile(id).delete()
                continue
            }
            loaded[id] = summary
        }
        // Bodies without a valid summary are orphans and get removed.
        val bodyFiles = dir.listFiles { f -> f.name.endsWith(".body") }.orEmpty()
        bodyFiles.filter { !loaded.containsKey(it.name.removeSuffix(".body")) }
            .forEach { it.delete() }
        index = loaded
        return loaded
    }

    private fun bodyFile(id: String) = File(dir, "$id.body")

    private fun metaFile(id: String) = File(dir, "$id.meta")

    private fun encodeSummary(summary: ArchivedSummary): ByteArray {
        val stored = ByteArrayOutputStream()
        DataOutputStream(stored).apply {
            writeByte(VERSION)
            writeUTF(summary.bundleIdHex)
            writeByte(summary.direction.ordinal)
            writeUTF(summary.peerNode)
            writeLong(summary.receivedMs)
            writeLong(summary.createdMs)
            writeByte(summary.kind.wireValue)
            writeUTF(summary.mime)
            writeInt(summary.bodyBytes)
            writeInt(summary.expiryHour)
            writeUTF(summary.preview)
        }
        return stored.toByteArray()
    }

    private fun decodeSummary(bytes: ByteArray): ArchivedSummary {
        val input = DataInputStream(bytes.inputStream())
        // A version mismatch, or an out-of-range direction ordinal below, throws here; loadedIndex
        // catches it and deletes the pair.
        require(input.readUnsignedByte() == VERSION)
        return ArchivedSummary(
            bundleIdHex = input.readUTF(),
            direction = MessageDirection.entries[input.readUnsignedByte()],
            peerNode = input.readUTF(),
            receivedMs = input.readLong(),
            createdMs = input.readLong(),
            kind = MessageKind.fromWire(input.readUnsignedByte()),
            mime = input.readUTF(),
            bodyBytes = input.readInt(),
            expiryHour = input.readInt(),
            preview = input.readUTF(),
        )
    }

    private companion object {
        const val VERSION = 2
        const val PREVIEW_CHARS = 280
    }
}
