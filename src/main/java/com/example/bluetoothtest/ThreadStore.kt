/*
 * Keeps every conversation message in memory and mirrors each one to its own sealed record file
 * under dir. The constructor clears leftover files and loads whatever still opens, decodes and
 * matches its file name. After that, every query reads only the in-memory maps. save builds the
 * record with encode, seals it, checks the row and byte limits, writes it, and only then updates
 * the maps. decode reads the record layout that encode writes, in the same field order. Every
 * public method holds the object lock, so the two maps change together.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

/**
 * Thread database: one file per message, each sealed with [cipher].
 *
 * A file holds everything a conversation needs: direction, peer, kind, times, flags,
 * the body, an optional attachment (including file-transfer state), the disappearing
 * timer, and reply/bundle linkage.
 *
 * Bounded: a row count AND a byte budget. A full store fails at [save].
 * Leftover `.tmp` files and unreadable or misnamed records are deleted on load.
 */
class ThreadStore(
    private val dir: File,
    private val cipher: AtRestCipher,
    private val maxRows: Int,
    private val maxBytes: Long,
) {
    /**
     * The map keeps insertion order, so all() returns messages in load or first-save order;
     * re-saving an existing id keeps its original position.
     */
    private val messages = LinkedHashMap<String, ThreadMessage>()
    /**
     * Holds the sealed record length for each id in messages; bytes() sums these lengths to check
     * the byte budget.
     */
    private val sizes = HashMap<String, Int>()

    init {
        dir.mkdirs()
        // Leftover .tmp files are removed before any records are read, so loading sees only .rec
        // files.
        dir.listFiles { f -> f.name.endsWith(".tmp") }?.forEach { it.delete() }
        dir.listFiles { f -> f.name.endsWith(".rec") }?.forEach { file ->
            val m = runCatching { decode(cipher.open(file.readBytes())) }.getOrNull()
            // A record is kept only if its decoded id matches its file name; for example, a file
            // y.rec that decodes to id x is deleted.
            if (m == null || "${m.id}.rec" != file.name) {
                file.delete()
            } else {
                messages[m.id] = m
                // The file length is the sealed byte count, the same figure save stores for this
                // id.
                sizes[m.id] = file.length().toInt()
            }
        }
    }

    @Synchronized fun count(): Int = messages.size
    /**
     * The total is summed as Long each time it is called, so the cost grows with the row count and
     * large totals cannot overflow Int.
     */
    @Synchronized fun bytes(): Long = sizes.values.sumOf { it.toLong() }

    @Synchronized fun get(id: String): ThreadMessage? = messages[id]
    @Synchronized fun all(): List<ThreadMessage> = messages.values.toList()

    /** Lookup by (direction, peer, message id). */
    @Synchronized
    fun find(direction: MessageDirection, peerNode: String, messageIdHex: String): ThreadMessage? =
        messages.values.firstOrNull {
            // All three fields must match, and the first match in insertion order is returned.
            it.direction == direction && it.peerNode == peerNode && it.messageIdHex == messageIdHex
        }

    /**
     * Returns the first message whose bundleIds contain the id, or null if none does.
     */
    @Synchronized
    fun findByBundle(bundleIdHex: String): ThreadMessage? =
        messages.values.firstOrNull { bundleIdHex in it.bundleIds }

    /**
     * Ties on displayMs are ordered by messageIdHex, so messages with the same display time still
     * come out in a fixed order.
     */
    @Synchronized
    fun forPeer(peerNode: String): List<ThreadMessage> =
        messages.values.filter { it.peerNode == peerNode }
            .sortedWith(compareBy({ it.displayMs }, { it.messageIdHex }))

    /** How many not-yet-delivered own messages wait for this peer. */
    @Synchronized
    fun waitingFor(peerNode: String): Int =
        messages.values.count {
            // A message counts only while it is outgoing, for this peer, not yet delivered and not
            // marked not-sent.
            it.direction == MessageDirection.OUT && it.peerNode == peerNode &&
                !it.delivered && !it.notSent
        }

    /** Seals first; throws if the store is full (by a NEW row or bytes). */
    @Synchronized
    fun save(message: ThreadMessage) {
        val record = WipeGuard.guardedWrite("thread message") {
            // The record is sealed before the limit checks, so the byte check uses the sealed
            // size.
            val r = cipher.seal(encode(message))
            val newRow = !messages.containsKey(message.id)
            // The row limit applies only to new ids, so replacing an existing message succeeds
            // even when the store holds maxRows.
            require(!newRow || messages.size < maxRows) { "Conversation storage is full (rows)" }
            // The old record's size is left out so a replacement is not counted twice; with 900
            // stored, an old record of 100, a new one of 150 and a limit of 1000, the check is 800
            // + 150 = 950 and passes.
            val withoutOld = bytes() - (sizes[message.id] ?: 0)
            require(withoutOld + r.size <= maxBytes) { "Conversation storage is full" }
            atomicWrite(File(dir, "${message.id}.rec"), r)
            r
        }
        // The maps change only after the guarded block returns, so a failed limit check or write
        // leaves memory as it was.
        messages[message.id] = message
        sizes[message.id] = record.size
    }

    /** Removes the message and its record file; null if the id is unknown. */
    @Synchronized
    fun delete(id: String): ThreadMessage? {
        // For an unknown id the method returns null and touches no file.
        val removed = messages.remove(id) ?: return null
        sizes.remove(id)
        File(dir, "$id.rec").delete()
        return removed
    }

    /** Messages whose disappear time has passed (0 means no timer). */
    @Synchronized
    fun expired(nowMs: Long): List<ThreadMessage> =
        messages.values.filter { it.disappearAtMs in 1..nowMs }

    /**
     * The layout starts with version byte 1, and decode must read the fields in exactly this
     * order. Enums are stored by ordinal, so reordering MessageDirection or FileState entries
     * changes what old records mean.
     */
    private fun encode(m: ThreadMessage): ByteArray {
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.writeByte(1)
        d.writeByte(m.direction.ordinal)
        d.writeUTF(m.peerNode)
        d.writeUTF(m.messageIdHex)
        d.writeByte(m.kind.wireValue)
        d.writeLong(m.createdMs)
        d.writeLong(m.arrivalMs)
        d.writeByte(m.flags)
        d.writeInt(m.body.size); d.write(m.body)
        d.writeInt(m.disappearSeconds)
        // A null reply id is written as an empty string, which decode turns back into null.
        d.writeUTF(m.replyToHex ?: "")
        d.writeByte(m.bundleIds.size)
        m.bundleIds.forEach { d.writeUTF(it) }
        d.writeLong(m.deliveredAtMs)
        d.writeLong(m.downloadedAtMs)
        d.writeLong(m.readAtMs)
        d.writeBoolean(m.notSent)
        d.writeLong(m.disappearAtMs)
        d.writeBoolean(m.timerRaised)
        val a = m.attachment
        d.writeBoolean(a != null)
        if (a != null) {
            d.writeUTF(a.fileIdHex)
            d.writeByte(a.presentation.wireValue)
            d.writeLong(a.totalSize)
            // The hash is written raw with no length prefix, and decode reads exactly 32 bytes
            // back.
            d.write(a.sha256)
            d.writeUTF(a.name)
            d.writeUTF(a.mime)
            d.writeInt(a.width); d.writeInt(a.height)
            d.writeLong(a.durationMs)
            d.writeInt(a.thumbnail.size); d.write(a.thumbnail)
            d.writeInt(a.segmentCount)
            d.writeByte(a.state.ordinal)
            d.writeUTF(a.vaultId ?: "")
        }
        return out.toByteArray()
    }

    private fun decode(bytes: ByteArray): ThreadMessage {
        val d = DataInputStream(ByteArrayInputStream(bytes))
        require(d.readUnsignedByte() == 1) { "Unsupported thread record" }
        // An ordinal out of range throws, so on load that record is deleted.
        val direction = MessageDirection.entries[d.readUnsignedByte()]
        val peerNode = d.readUTF()
        val messageIdHex = d.readUTF()
        val kind = V2Kind.fromWire(d.readUnsignedByte())
        val createdMs = d.readLong()
        val arrivalMs = d.readLong()
        val flags = d.readUnsignedByte()
        val bodyLen = d.readInt()
        // The length is checked before the buffer is allocated, so a corrupt length cannot force a
        // huge allocation.
        require(bodyLen in 0..16000)
        val body = ByteArray(bodyLen); d.readFully(body)
        val disappearSeconds = d.readInt()
        val replyToHex = d.readUTF().ifEmpty { null }
        val bundleCount = d.readUnsignedByte()
        val bundleIds = ArrayList<String>(bundleCount)
        repeat(bundleCount) { bundleIds.add(d.readUTF()) }
        val deliveredAtMs = d.readLong()
        val downloadedAtMs = d.readLong()
        val readAtMs = d.readLong()
        val notSent = d.readBoolean()
        val disappearAtMs = d.readLong()
        val timerRaised = d.readBoolean()
        val attachment = if (d.readBoolean()) {
            val fileIdHex = d.readUTF()
            val presentation = Presentation.fromWire(d.readUnsignedByte())
            val totalSize = d.readLong()
            val sha = ByteArray(32); d.readFully(sha)
            val name = d.readUTF()
            val mime = d.readUTF()
            val width = d.readInt()
            val height = d.readInt()
            val durationMs = d.readLong()
            val thumbLen = d.readInt()
            // The thumbnail length is checked before allocation in the same way, with a limit of
            // 16384.
            require(thumbLen in 0..16384)
            val thumbnail = ByteArray(thumbLen); d.readFully(thumbnail)
            val segmentCount = d.readInt()
            val state = FileState.entries[d.readUnsignedByte()]
            val vaultId = d.readUTF().ifEmpty { null }
            AttachmentInfo(
                fileIdHex, presentation, totalSize, sha, name, mime,
                width, height, durationMs, thumbnail, segmentCount, state, vaultId,
            )
        } else {
            null
        }
        return ThreadMessage(
            direction = direction,
            peerNode = peerNode,
            messageIdHex = messageIdHex,
            kind = kind,
            createdMs = createdMs,
            arrivalMs = arrivalMs,
            flags = flags,
            body = body,
            attachment = attachment,
            disappearSeconds = disappearSeconds,
            replyToHex = replyToHex,
            bundleIds = bundleIds,
            deliveredAtMs = deliveredAtMs,
            downloadedAtMs = downloadedAtMs,
            readAtMs = readAtMs,
            notSent = notSent,
            disappearAtMs = disappearAtMs,
            timerRaised = timerRaised,
        )
    }
}
