/*
 * Debug helpers that drive a MessagingV2Engine by sending synthetic messages, approving pending
 * downloads, marking incoming messages read, and printing status lines prefixed "BENCHMARK
 * message_v2". Sends stay as text up to TEXT_MAX_BYTES; anything larger becomes a file whose bytes
 * come from PatternStream, seeded per message so a run can be repeated. statusLines starts with
 * one summary line of counts across threads, vault and transfers, then adds one row for each
 * recent message.
 */
package com.example.bluetoothtest

import java.io.InputStream
import java.util.Locale
import java.util.Random

object MessagingV2Debug {
    /**
     * Builds count messages; the text body cycles through the alphabet offset by index, so size 5
     * at index 1 gives "bcdef".
     */
    fun send(engine: MessagingV2Engine, contact: NodeId, size: Int, count: Int, seed: Long = System.nanoTime()): List<ThreadMessage> {
        return List(count) { index ->
            if (size <= MessagingV2Format.TEXT_MAX_BYTES) {
                engine.sendText(contact, CharArray(size) { ('a' + ((it + index) % 26)) }.concatToString())
            } else {
                // The lambda opens a fresh PatternStream on each call, seeded with seed + index,
                // so every message gets a distinct but reproducible byte sequence.
                engine.sendFile(contact, { PatternStream(size.toLong(), seed + index) }, size.toLong(), Presentation.FILE, "debug-$size.bin")
            }
        }
    }

    /**
     * The count includes only approvals that did not throw; runCatching keeps one failure from
     * stopping the others.
     */
    fun approveAll(engine: MessagingV2Engine): Int =
        engine.threads.all().filter { it.attachment?.state == FileState.AWAITING_APPROVAL }
            .count { runCatching { engine.approveDownload(it.id) }.isSuccess }

    /**
     * A readAtMs of 0 marks an incoming message as unread; the result is how many were marked
     * read.
     */
    fun readAll(engine: MessagingV2Engine): Int =
        engine.threads.all().filter { it.direction == MessageDirection.IN && it.readAtMs == 0L }.onEach { engine.markRead(it.id) }.size

    fun statusLines(node: StoreForwardNode, limit: Int = 30): List<String> {
        // When the node has no v2 engine, the result is this single line.
        val engine = node.v2 ?: return listOf("BENCHMARK message_v2 status enabled=false")
        val messages = engine.threads.all()
        val summary = "BENCHMARK message_v2 status threads=${messages.size} out=${messages.count { it.direction == MessageDirection.OUT }} " +
            "in=${messages.count { it.direction == MessageDirection.IN }} outDelivered=${messages.count { it.direction == MessageDirection.OUT && it.delivered }} " +
            "outDownloaded=${messages.count { it.direction == MessageDirection.OUT && it.downloaded }} " +
            "outRead=${messages.count { it.direction == MessageDirection.OUT && it.read }} " +
            "awaiting=${messages.countFiles(FileState.AWAITING_APPROVAL)} downloading=${messages.countFiles(FileState.DOWNLOADING)} " +
            "complete=${messages.countFiles(FileState.COMPLETE)} damaged=${messages.countFiles(FileState.DAMAGED)} unavailable=${messages.countFiles(FileState.UNAVAILABLE)} " +
            "transfers=${engine.transfers.all().size} keys=${engine.keys.count()} vaultFiles=${engine.vault.ids().size} vaultBytes=${engine.vault.usedBytes()} " +
            "receiptsPending=${engine.receiptOutbox.size()} reservations=${engine.reservationCount()}"
        // Rows cover the `limit` messages with the latest arrival, newest first, and follow the
        // summary line.
        val rows = messages.sortedByDescending { it.arrivalMs }.take(limit).map { message ->
            val attachment = message.attachment
            // The actual hash is computed only for complete vault entries; a hashing failure or a
            // missing entry shows "-".
            val actualSha = attachment?.vaultId?.takeIf { engine.vault.info(it)?.complete == true }
                ?.let { runCatching { engine.vault.sha256(it).sfHex() }.getOrDefault("-") } ?: "-"
            // -1 when the message is not an outgoing delivered one; otherwise the time from
            // creation to delivery.
            val deliveryLatency = if (message.direction == MessageDirection.OUT && message.delivered) message.deliveredAtMs - message.createdMs else -1L
            "BENCHMARK message_v2 message dir=${message.direction.name.lowercase(Locale.ROOT)} id=${message.messageIdHex.take(16)} peer=${message.peerNode.take(12)} " +
                "kind=${if (attachment == null) "text" else "file"} bytes=${attachment?.totalSize ?: message.body.size} file=${attachment?.state?.name?.lowercase(Locale.ROOT) ?: "-"} " +
                "sha256=${attachment?.sha256?.sfHex() ?: "-"} actual=$actualSha delivered=${message.delivered} downloaded=${message.downloaded} " +
                "read=${message.readAtMs > 0L} createdMs=${message.createdMs} arrivalMs=${message.arrivalMs} deliverLatencyMs=$deliveryLatency"
        }
        return listOf(summary) + rows
    }

    private fun List<ThreadMessage>.countFiles(state: FileState): Int = count { it.attachment?.state == state }

    /** Seeded pseudo-random byte stream of a fixed length. */
    class PatternStream(private var remaining: Long, seed: Long) : InputStream() {
        /**
         * Using one Random for the whole stream makes the output depend only on the seed and on
         * the total number of bytes read.
         */
        private val random = Random(seed)
        override fun read(): Int {
            if (remaining <= 0L) return -1
            remaining--
            return random.nextInt(256)
        }

        override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
            if (remaining <= 0L) return -1
            // The count is capped by remaining, so with remaining 10 and length 4096 this returns
            // 10 and the next call returns -1.
            val count = minOf(length.toLong(), remaining).toInt()
            // nextBytes fills a whole array, so a chunk of exactly count bytes is generated and
            // then copied into the caller's offset.
            val chunk = ByteArray(count).also(random::nextBytes)
            System.arraycopy(chunk, 0, bytes, offset, count)
            remaining -= count
            return count
        }
    }
}
