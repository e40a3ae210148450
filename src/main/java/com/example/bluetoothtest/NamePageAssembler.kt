package com.example.bluetoothtest

/**
 * Receiver side of name paging. Consumes name-ready offers and name pages, and
 * reports only names that are safe to treat as claims.
 *
 * Everything derived from BLE metadata is validated and bounded before it is
 * believed:
 *
 *  - every page's `hash` must equal a commitment from a fresh offer of the
 *    *same* RDI;
 *  - buffering is bounded in assemblies, bytes, time, pages-per-second, and
 *    tracked rows — including a per-RDI cap on assemblies;
 *  - assembled text must be strict UTF-8, match its hash, and pass
 *    [LabelText] canonicalization;
 *  - a row is not named while its commitment set conflicts;
 *  - offer history is time-bounded, so a row is offer-backed for at most
 *    [OFFER_FRESH_MS].
 *
 * All public methods are synchronized.
 */
class NamePageAssembler(
    private val limits: Limits = Limits(),
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    data class Limits(
        val maxAssemblies: Int = 16,
        val maxAssembliesPerRdi: Int = 4,
        val maxBufferedBytes: Int = NamePageCodec.MAX_PAGES * NamePageCodec.MAX_CHUNK_BYTES * 16,
        val maxPagesPerSecond: Int = 32,
        val maxRows: Int = 24,
        val assemblyMs: Long = 30_000L,
    )

    // Both timestamps come from clockMs. lastSeenMs decides whether the row is fresh, and each
    // commitment keeps the time it was last offered so it can be pruned on its own.
    private class OfferState(var lastSeenMs: Long) {
        val commitments = LinkedHashMap<String, Long>() // hex -> claimedAtMs
    }

    private class Assembly(
        val rdiHex: String,
        val hashHex: String,
        val count: Int,
        val startedMs: Long,
    ) {
        val chunks = arrayOfNulls<ByteArray>(count)
        /**
         * Recomputed on every read and counts only chunks received so far. This is cheap because
         * an assembly has at most MAX_PAGES slots.
         */
        val bytes get() = chunks.sumOf { it?.size ?: 0 }
    }

    /** Bounded offer history, least recently accessed first (access-ordered LinkedHashMap). */
    private val offers = LinkedHashMap<String, OfferState>(16, 0.75f, true)
    // The key includes count, so a page only lands in a chunks array of its own size. A page index
    // below count is then always in range.
    private val assemblies = LinkedHashMap<String, Assembly>() // key rdiHex/hashHex/count
    private val named = HashMap<String, String>()              // rdiHex -> proven name
    // Fixed one-second window rather than a sliding one. Starting at 0 makes the first page open a
    // new window.
    private var windowStartMs = 0L
    private var windowPages = 0

    @Synchronized
    fun onOffer(rdi: ByteArray, commitment: ByteArray) {
        val now = clockMs()
        // getOrPut also touches the row, so a re-offering RDI moves to the most recently accessed
        // end.
        val row = offers.getOrPut(rdi.hex()) { OfferState(now) }
        row.lastSeenMs = now
        row.commitments[commitment.hex()] = now
        pruneCommitments(row, now)
        // Bound rows; when a row goes, its assemblies and proven name go too.
        while (offers.size > limits.maxRows) {
            // Because offers is access-ordered, first() is the least recently offered or queried
            // row.
            dropRow(offers.keys.first())
        }
    }

    /** Returns true if the page was accepted. */
    @Synchronized
    fun onPage(page: NamePage): Boolean {
        val now = clockMs()
        if (now - windowStartMs >= 1_000L) {
            windowStartMs = now
            windowPages = 0
        }
        // Pages count against the budget before any binding check, so rejected and unbound pages
        // also use it up.
        if (++windowPages > limits.maxPagesPerSecond) return false
        // Timed-out assemblies go before the admission checks so they don't count against the
        // caps.
        expire(now)

        // Bind the page to offers: exact RDI bytes, fresh offer, commitment
        // from that offer's current commitment set. The lookup also moves the
        // row to the most recently accessed position.
        val rdiHex = page.rdi.hex()
        val row = offers[rdiHex] ?: return false   // LRU-touches via access order
        // A stale row is rejected here but only dropped by claimedName.
        if (now - row.lastSeenMs > OFFER_FRESH_MS) return false
        pruneCommitments(row, now)
        if (page.hash.hex() !in row.commitments) return false

        val key = "$rdiHex/${page.hash.hex()}/${page.count}"
        val assembly = assemblies[key] ?: run {
            // Admission checks before allocating a new assembly.
            val perRdi = assemblies.values.count { it.rdiHex == rdiHex }
            // The per-RDI cap is checked before eviction, so one RDI cannot push out other RDIs'
            // assemblies beyond its own quota.
            if (perRdi >= limits.maxAssembliesPerRdi) return false
            // assemblies is insertion-ordered, so this evicts the oldest started assembly,
            // whatever its RDI.
            while (assemblies.size >= limits.maxAssemblies ||
                bufferedBytes() + page.chunk.size > limits.maxBufferedBytes
            ) {
                if (assemblies.isEmpty()) return false
                assemblies.remove(assemblies.keys.first())
            }
            Assembly(rdiHex, page.hash.hex(), page.count, now).also { assemblies[key] = it }
        }
        // The first chunk for an index wins, and repeated pages for it are ignored.
        if (assembly.chunks[page.index] == null) {
            // Copied so later changes to the page's array cannot alter buffered data.
            assembly.chunks[page.index] = page.chunk.copyOf()
        }
        if (assembly.chunks.all { it != null }) {
            // Removed before validation, so a failing assembly never lingers or retries with the
            // same chunks.
            assemblies.remove(key)
            val bytes = assembly.chunks.fold(ByteArray(0)) { acc, c -> acc + c!! }
            val text = NamePageCodec.strictUtf8(bytes)
            if (text != null &&
                NamePageCodec.nameHash(text).hex() == assembly.hashHex &&
                LabelText.isCanonical(LabelKind.PERSON_NAME, text)
            ) {
                // Replaces any earlier name for this RDI. claimedName still re-checks it against
                // the live commitment.
                named[rdiHex] = text
            }
        }
        return true
    }

    /**
     * The name safe to treat as this RDI's claimed self-name, or null. Null
     * when evidence is stale, the commitment set conflicts, or nothing has
     * been received. Callers must hedge the name.
     */
    @Synchronized
    fun claimedName(rdi: ByteArray): String? {
        val now = clockMs()
        val rdiHex = rdi.hex()
        val row = offers[rdiHex] ?: return null
        if (now - row.lastSeenMs > OFFER_FRESH_MS) {
            dropRow(rdiHex)
            return null
        }
        pruneCommitments(row, now)
        // The size is 0 once every commitment has aged out, and above 1 when offers disagree.
        if (row.commitments.size != 1) return null // conflict or no live window
        val name = named[rdiHex] ?: return null
        // Name bound to the one commitment is by construction; double-check.
        return if (NamePageCodec.nameHash(name).hex() == row.commitments.keys.first()) name else null
    }

    /** True when recent offers from this RDI carried conflicting commitments. */
    @Synchronized
    fun conflicting(rdi: ByteArray): Boolean {
        val row = offers[rdi.hex()] ?: return false
        pruneCommitments(row, clockMs())
        return row.commitments.size > 1
    }

    /** Tracked (offers, assemblies, buffered bytes). */
    @Synchronized
    fun sizes() = Triple(offers.size, assemblies.size, bufferedBytes())

    // The page-rate window is not reset.
    @Synchronized
    fun clear() {
        offers.clear()
        assemblies.clear()
        named.clear()
    }

    private fun bufferedBytes() = assemblies.values.sumOf { it.bytes }

    private fun expire(now: Long) {
        assemblies.values.removeAll { now - it.startedMs > limits.assemblyMs }
    }

    private fun pruneCommitments(row: OfferState, now: Long) {
        row.commitments.values.removeAll { now - it > OFFER_FRESH_MS }
    }

    private fun dropRow(rdiHex: String) {
        offers.remove(rdiHex)
        named.remove(rdiHex)
        assemblies.values.removeAll { it.rdiHex == rdiHex }
    }

    // Two lowercase hex digits per byte, for example 0x0a becomes "0a" and 0xff becomes "ff".
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    companion object {
        /** How long an offer keeps names safe to treat as proven claims. */
        const val OFFER_FRESH_MS = 60_000L
    }
}
