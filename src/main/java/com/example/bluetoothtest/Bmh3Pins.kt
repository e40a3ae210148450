package com.example.bluetoothtest

/**
 * Persisted pins keyed by a 6-byte hash prefix, with TTL expiry and an LRU capacity bound.
 * A store that cannot be read is reported as unavailable instead of being recreated.
 */
class Bmh3Pins(
    private val storage: Storage,
    private val capacity: Int = 256,
    private val ttlMs: Long = TTL_MS,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    interface Storage {
        @Throws(SealedTextUnavailable::class)
        fun read(): String?
        fun write(value: String)
    }

    enum class PinState { PINNED, UNPINNED, UNKNOWN }

    companion object {
        /** Default TTL: 30 days. */
        const val TTL_MS: Long = 30L * 24 * 60 * 60 * 1000
        private const val CLOCK_SLACK_MS = 24L * 60 * 60 * 1000
        private const val HEX_CHARS = 12
        const val SEALED_FILE_NAME = "hidden-identity-pins.bin"
        const val FILE_NAME = "hidden-identity-pins.txt"
    }
    private var loaded = false
    // lowercase hex of the first 6 prefix bytes -> last pin timestamp; insertion order = LRU order.
    private val entries = LinkedHashMap<String, Long>()

    @Synchronized
    private fun load(): Boolean {
        if (loaded) return true
        val contents = try {
            storage.read()
        } catch (e: Exception) {
            // loaded stays false, so the next call retries the read rather than treating the store
            // as empty and overwriting it.
            return false
        }
        // A null read means no store exists yet, and it loads as empty.
        loaded = true
        contents?.lineSequence()?.forEach { line ->
            val parts = line.split(' ')
            val seenAt = parts.getOrNull(1)?.toLongOrNull()
            // Lines other than "<12 lowercase hex> <timestamp>" are skipped silently. This key
            // form matches hex().
            if (parts.size == 2 && parts[0].length == HEX_CHARS &&
                parts[0].all { isHex(it) } && seenAt != null
            ) entries[parts[0]] = seenAt
        }
        expire()
        return true
    }

    /** Lazy expiry (no daemon): stale or future-dated entries are dropped on use, then capacity is enforced. */
    private fun expire() {
        val now = clockMs()
        val before = entries.size
        // Drops pins older than the TTL, or dated more than CLOCK_SLACK_MS past now. With the
        // 30-day default, a pin from 31 days ago goes.
        entries.entries.removeAll { now - it.value > ttlMs || it.value > now + CLOCK_SLACK_MS }
        while (entries.size > capacity) entries.remove(entries.keys.first()) // oldest-touched first
        // Writes only when something was dropped.
        if (entries.size != before) save()
    }

    private fun save() {
        storage.write(entries.entries.joinToString("\n") { "${it.key} ${it.value}" })
    }

    /** Distinguishes an absent pin from a store that could not be read. */
    @Synchronized
    fun pinState(prefix: ByteArray): PinState {
        if (!load()) return PinState.UNKNOWN
        expire()
        return if (entries.containsKey(hex(prefix))) PinState.PINNED else PinState.UNPINNED
    }

    /** Loads the store ahead of use; returns false while it cannot be read. */
    @Synchronized
    fun warmUp(): Boolean = load()

    /** Returns false when the store cannot be read. */
    @Synchronized
    fun isPinned(prefix: ByteArray): Boolean {
        if (!load()) return false
        expire()
        return hex(prefix) in entries
    }

    @Synchronized
    fun pin(prefix: ByteArray) {
        if (!load()) return
        val key = hex(prefix)
        entries.remove(key) // re-insert at the tail: touch refreshes both age and LRU rank
        entries[key] = clockMs()
        expire()
        save()
    }

    /** Forgets all pins. */
    @Synchronized
    fun clear() {
        // Marking loaded stops a later load from reading the old contents back. This works even
        // while the store is unreadable.
        loaded = true
        entries.clear()
        save()
    }

    private fun hex(prefix: ByteArray): String {
        // Shorter prefixes throw IllegalArgumentException. Bytes past the sixth are ignored,
        // giving 12 hex chars.
        require(prefix.size >= 6)
        return prefix.copyOf(6).joinToString("") { "%02x".format(it) }
    }

    private fun isHex(c: Char): Boolean = c in '0'..'9' || c in 'a'..'f'
}
