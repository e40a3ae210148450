package com.example.bluetoothtest

/**
 * Numeric marks kept by the adaptive PHY, stored as string values in [SealedRecords].
 */
class AdaptivePhyMarks(private val records: SealedRecords) {

    /** The value stored under [key], or null when it is absent or not a number. */
    fun get(key: String): Long? = records.get(key)?.value?.toLongOrNull()

    /** Stores [value] under [key]. */
    fun put(key: String, value: Long) {
        // Stored as decimal text, which get parses back, so any Long round-trips.
        records.put(key, value.toString())
    }

    /** Whether [key] holds a non-zero value. Flags are written as `1` by [remove]. */
    fun flag(key: String): Boolean = (get(key) ?: 0L) != 0L

    /** Every stored key. */
    fun keys(): Set<String> = records.keys()

    /** Every record whose value parses as a number. */
    fun all(): Map<String, Long> =
        records.all().mapNotNull { (key, record) -> record.value.toLongOrNull()?.let { key to it } }.toMap()

    /** Removes [keys], if there are any, then sets [setFlag] to `1` when it is given. */
    fun remove(keys: Collection<String>, setFlag: String? = null) {
        // An empty collection never reaches the records.
        if (keys.isNotEmpty()) records.remove(keys)
        // The flag is set after removal, so a flag key also listed in keys still ends as 1.
        setFlag?.let { records.put(it, "1") }
    }

    /** Keeps only the keys that [keep] accepts. */
    fun retain(keep: (String) -> Boolean) {
        records.retain(keep)
    }

    /** Whether the records have loaded. */
    val isLoaded: Boolean get() = records.isLoaded()

    /** Runs [action] when the records are loaded. */
    fun whenLoaded(action: () -> Unit) {
        records.whenLoaded(action)
    }

    companion object {
        /**
         * Decodes `key=value` lines. Lines without a key before the last `=` or without
         * a numeric value are skipped.
         */
        fun decodeOld(text: String): Map<String, Long> =
            text.lineSequence().mapNotNull { line ->
                val at = line.lastIndexOf('=')
                // at is -1 with no '=' and 0 with an empty key; both are skipped. "a=b=5" gives
                // key "a=b" and value 5; for repeated keys the last line wins.
                if (at <= 0) null else line.substring(at + 1).toLongOrNull()?.let { line.substring(0, at) to it }
            }.toMap()

        /** Longs are kept as they are, `true` becomes 1, anything else is dropped. */
        fun fromPreferences(entries: Map<String, *>): Map<String, Long> =
            entries.mapNotNull { (key, value) ->
                when (value) {
                    is Long -> key to value
                    is Boolean -> if (value) key to 1L else null
                    else -> null
                }
            }.toMap()
    }
}
