/*
 * Builds and parses reach pages as fixed-layout byte arrays using ByteBuffer. pages cuts a route
 * list into chunks and encodes each chunk through encode. encode checks the page before writing
 * it, and decode enforces the same rules on received bytes. Both reject reserved flags, a bad page
 * byte, targets equal to the relay and duplicate targets. flagsFor and ageUnitsFor produce the
 * header flags byte and the age field that pages carry.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer

/**
 * Reach pages: each page lists at most [MAX_ENTRIES_PER_PAGE] reachable
 * prefixes after a header of version byte, relay prefix[6], relay flags and
 * page byte. The relay never names itself as a target.
 *
 * Page byte: page index in the 4 MSBs, page count in the 4 LSBs (1..4).
 * Each entry is 9 bytes: target prefix[6], cost<<5 | age2s[4:0], via[2].
 * cost 1..4; age2s ticks are 2 seconds.
 */
object ReachPageCodec {
    /** Version byte of non-rotating pages. */
    const val VERSION = 4
    /** Version byte of rotating pages. */
    const val VERSION_RDI = 6
    const val MAX_PAGES = 4
    const val MAX_ENTRIES_PER_PAGE = 2
    const val MAX_COST = 4
    const val AGE_UNIT_MS = 2_000L
    const val MAX_AGE_UNITS = 31
    const val HEADER_BYTES = 9
    const val ENTRY_BYTES = 9
    const val VIA_BYTES = 2

    /** Relay transport flags. */
    const val FLAG_COC = 0x01
    const val FLAG_GATT = 0x02
    /** Set when the relay is idle. */
    const val FLAG_IDLE = 0x08
    private const val KNOWN_FLAGS = FLAG_COC or FLAG_GATT or FLAG_IDLE

    /**
     * Checks only the first byte, so decode can still reject a page that passes here.
     */
    fun isReachPage(bytes: ByteArray?): Boolean =
        bytes != null && bytes.isNotEmpty() &&
            (bytes[0] == VERSION.toByte() || bytes[0] == VERSION_RDI.toByte())

    fun ageUnitsFor(ageMs: Long): Int? {
        if (ageMs < 0) return 0
        // Ceiling division turns any partial tick into a full one: 1 ms and 2000 ms give 1 unit,
        // and 2001 ms gives 2. Negative ages give 0. Anything over 62000 ms needs 32 units and
        // yields null.
        val units = (ageMs + AGE_UNIT_MS - 1) / AGE_UNIT_MS
        return if (units > MAX_AGE_UNITS) null else units.toInt()
    }

    fun flagsFor(transport: BluetoothTransportOption, idle: Boolean): Int {
        val base = when (transport) {
            BluetoothTransportOption.BLE_L2CAP -> FLAG_COC
            BluetoothTransportOption.BLE_GATT -> FLAG_GATT
            // error() throws IllegalStateException, so callers must not pass a classic transport.
            BluetoothTransportOption.CLASSIC_RFCOMM -> error("Classic relays are not advertised in reach pages")
        }
        return base or if (idle) FLAG_IDLE else 0
    }

    fun encode(page: ReachPage): ByteArray {
        require(page.relayPrefix.size == 6) { "Relay prefix" }
        // Only bits 0x01, 0x02 and 0x08 may be set; for example 0x04 fails.
        require(page.relayFlags and KNOWN_FLAGS.inv() == 0) { "Reserved relay flags" }
        require(page.count in 1..MAX_PAGES && page.index in 0 until page.count) { "Reach page index" }
        require(page.entries.size in 1..MAX_ENTRIES_PER_PAGE) { "Reach entries per page" }
        require(page.entries.none { it.target.contentEquals(page.relayPrefix) }) { "Reach target is the relay" }
        require(page.entries.map { prefixHex(it.target) }.toSet().size == page.entries.size) {
            "Duplicate reach target"
        }
        // Allocating the exact size lets array() return the full page with no trailing bytes.
        val encoded = ByteBuffer.allocate(HEADER_BYTES + page.entries.size * ENTRY_BYTES)
        encoded.put(if (page.rotating) VERSION_RDI.toByte() else VERSION.toByte())
        encoded.put(page.relayPrefix)
        encoded.put(page.relayFlags.toByte())
        // Index 1 of 2 packs as 0x12. The require above keeps both values within 4 bits.
        encoded.put((((page.index shl 4) or page.count)).toByte())
        page.entries.forEach { entry ->
            encoded.put(entry.target)
            // ReachPageEntry's init keeps cost in 1..4 and age in 0..31, so the fields cannot
            // overlap. Cost 2 with age 3 gives 0x43.
            encoded.put(((entry.cost shl 5) or entry.ageUnits).toByte())
            encoded.put(entry.via)
        }
        return encoded.array()
    }

    fun decode(bytes: ByteArray): ReachPage {
        // Only 18-byte (one entry) or 27-byte (two entry) pages are accepted, so the loop below
        // always reads whole entries.
        require(
            bytes.size == HEADER_BYTES + ENTRY_BYTES ||
                bytes.size == HEADER_BYTES + MAX_ENTRIES_PER_PAGE * ENTRY_BYTES
        ) { "Reach page length" }
        val buffer = ByteBuffer.wrap(bytes)
        val found = buffer.get().toInt() and 0xFF
        require(found == VERSION || found == VERSION_RDI) { "Reach page version" }
        val relayPrefix = ByteArray(6)
        buffer.get(relayPrefix)
        val relayFlags = buffer.get().toInt() and 0xFF
        require(relayFlags and KNOWN_FLAGS.inv() == 0) { "Reserved relay flags" }
        val pageByte = buffer.get().toInt() and 0xFF
        val pageIndex = pageByte ushr 4
        val pageCount = pageByte and 0x0F
        // A page byte of 0x12 gives index 1 and count 2. A count of 0 or above 4 is rejected.
        require(pageCount in 1..MAX_PAGES && pageIndex < pageCount) { "Reach page index" }
        val entries = ArrayList<ReachPageEntry>(MAX_ENTRIES_PER_PAGE)
        while (buffer.hasRemaining()) {
            val target = ByteArray(6)
            buffer.get(target)
            val costAge = buffer.get().toInt() and 0xFF
            val via = ByteArray(VIA_BYTES)
            buffer.get(via)
            // The top 3 bits can encode 0..7, so 0 and 5..7 are rejected here.
            val cost = costAge ushr 5
            require(cost in 1..MAX_COST) { "Reach cost" }
            require(!target.contentEquals(relayPrefix)) { "Reach target is the relay" }
            entries.add(
                ReachPageEntry(
                    target = target,
                    cost = cost,
                    ageUnits = costAge and 0x1F,
                    via = via
                )
            )
        }
        // Targets are compared by their prefixHex key, as in encode.
        require(entries.map { prefixHex(it.target) }.toSet().size == entries.size) {
            "Duplicate reach target"
        }
        return ReachPage(relayPrefix, relayFlags, pageIndex, pageCount, entries, found == VERSION_RDI)
    }

    /**
     * Splits the first [maxPages] * [MAX_ENTRIES_PER_PAGE] of [entries] into
     * encoded pages; further entries are dropped.
     */
    fun pages(
        relayPrefix: ByteArray,
        relayFlags: Int,
        entries: List<ReachPageEntry>,
        maxPages: Int = 2,
        rotating: Boolean = false
    ): List<ByteArray> {
        // With the default of 2 pages, at most 4 entries are kept, and 5 entries give pages of 2
        // and 2. Each page's count is the chunk count. An empty list yields no pages.
        val chunks = entries.take(maxPages * MAX_ENTRIES_PER_PAGE).chunked(MAX_ENTRIES_PER_PAGE)
        return chunks.mapIndexed { index, chunk ->
            encode(
                ReachPage(
                    relayPrefix = relayPrefix,
                    relayFlags = relayFlags,
                    index = index,
                    count = chunks.size,
                    entries = chunk,
                    rotating = rotating
                )
            )
        }
    }

}
