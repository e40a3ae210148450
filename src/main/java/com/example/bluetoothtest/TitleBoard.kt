/*
 * Groups pages by token, digest and count until every index arrives, then checks the joined bytes
 * against the digest, decodes strict UTF-8 and stores the title with its assembly time. Each call
 * prunes expired state first, and each added page records its digest, so a different recent digest
 * for the same token clears and blocks that token's title.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer

/**
 * Reassembles title pages into the latest stream title for each route token.
 *
 * Incomplete messages are kept for 30 seconds and a completed title expires 30 seconds after it
 * was assembled. When pages with different digests arrive for one route token within 60 seconds,
 * its titles are withheld until the conflict is 60 seconds old. At most 256 route tokens and 256
 * incomplete messages are tracked.
 */
class TitleBoard(private val nowMs: () -> Long = System::currentTimeMillis) {
    /**
     * One partial per message. The key includes count, so pages that disagree on count never
     * merge.
     */
    private val partials = LinkedHashMap<Key, Partial>()
    private val titles = LinkedHashMap<Int, Pair<String, Long>>()
    private val digests = LinkedHashMap<Int, MutableList<Seen>>()
    private val conflicted = LinkedHashMap<Int, Long>()

    @Synchronized
    fun add(page: TitlePage): String? {
        val now = nowMs()
        prune(now)
        if (page.routeToken !in digests && digests.size >= MAX_TOKENS) return null
        val key = Key(page.routeToken, page.digest, page.count)
        if (key !in partials && partials.size >= MAX_TOKENS) return null
        val routeDigests = digests.getOrPut(page.routeToken) { mutableListOf() }
        // Drops expired digests and the page's own digest, so anything left is a different digest
        // seen within 60 s. For example, digest A at 0 s then B at 10 s marks a conflict at 10 s.
        routeDigests.removeAll { now - it.atMs > CONFLICT_WINDOW_MS || it.digest == page.digest }
        val conflictingDigest = routeDigests.isNotEmpty()
        if (conflictingDigest) {
            conflicted[page.routeToken] = now
            titles.remove(page.routeToken)
        }
        routeDigests += Seen(page.digest, now)
        // A repeated index overwrites the earlier fragment.
        val partial = partials.getOrPut(key) { Partial(now, arrayOfNulls(page.count)) }
        partial.pages[page.index] = page.fragment
        if (partial.pages.any { it == null }) return null
        // The partial is removed before verification, so a failed digest or decode discards the
        // whole message.
        partials.remove(key)
        val bytes = partial.pages.fold(ByteArray(0)) { acc, piece -> acc + requireNotNull(piece) }
        if (TitlePageCodec.digest(bytes) != page.digest) return null
        // A fresh decoder throws on malformed bytes instead of substituting them, so invalid UTF-8
        // yields null.
        val title = runCatching {
            Charsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        }.getOrNull() ?: return null
        if (!LabelText.isCanonical(LabelKind.STREAM_TITLE, title)) return null
        val conflictAt = conflicted[page.routeToken]
        // A title completed during a conflict returns null and is not stored.
        if (conflictAt != null && now - conflictAt <= CONFLICT_WINDOW_MS) return null
        titles[page.routeToken] = title to now
        return title
    }

    @Synchronized
    fun title(routeToken: Int): String? {
        prune(nowMs())
        if (routeToken in conflicted) return null
        return titles[routeToken]?.first
    }

    @Synchronized
    fun clear() {
        partials.clear()
        titles.clear()
        digests.clear()
        conflicted.clear()
    }

    private fun prune(now: Long) {
        // Partials age from their first page, so later pages do not extend the 30 s limit.
        partials.entries.removeAll { now - it.value.firstMs > PAGE_WINDOW_MS }
        titles.entries.removeAll { now - it.value.second > PAGE_WINDOW_MS }
        conflicted.entries.removeAll { now - it.value > CONFLICT_WINDOW_MS }
        digests.values.forEach { seen -> seen.removeAll { now - it.atMs > CONFLICT_WINDOW_MS } }
        // Emptied tokens are removed, which frees slots under the 256-token limit checked in add.
        digests.entries.removeAll { it.value.isEmpty() }
    }

    private data class Key(val token: Int, val digest: Int, val count: Int)
    private class Partial(val firstMs: Long, val pages: Array<ByteArray?>)
    private class Seen(val digest: Int, val atMs: Long)

    companion object {
        const val PAGE_WINDOW_MS = 30_000L
        const val TITLE_STALE_MS = PAGE_WINDOW_MS
        const val CONFLICT_WINDOW_MS = 60_000L
        const val MAX_TOKENS = 256
    }
}
