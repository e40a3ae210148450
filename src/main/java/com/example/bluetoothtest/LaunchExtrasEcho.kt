package com.example.bluetoothtest

import android.os.Bundle

internal object LaunchExtrasEcho {
    // Longest rendered value before it is truncated.
    const val MAX_VALUE_CHARS = 64

    /** Render the `test_`-prefixed launch extras as one flat record. */
    fun line(values: Map<String, Any?>): String {
        // Sorting keys gives a stable order whatever the source map's iteration order.
        val tests = values.filterKeys { it.startsWith("test_") }.toSortedMap()
        val body = tests.entries.joinToString(",") { (key, value) -> "$key=${render(value)}" }
        // Example: {test_b=x, test_a=1} gives "BENCHMARK launch_extras: count=2 |
        // test_a=1,test_b=x"; no matching keys gives just "count=0".
        return "BENCHMARK launch_extras: count=${tests.size}" + if (body.isEmpty()) "" else " | $body"
    }

    /** Read every key of a launch Bundle. */
    fun line(extras: Bundle?): String {
        if (extras == null) return line(emptyMap())
        val values = HashMap<String, Any?>()
        for (key in extras.keySet()) {
            // Bundle.get(key) can throw for values that cannot be restored;
            // such values are recorded as null.
            values[key] = runCatching { extras.get(key) }.getOrNull()
        }
        return line(values)
    }

    private fun render(value: Any?): String {
        // Int, long and object arrays join with "/"; other array types fall back to toString.
        val raw = when (value) {
            null -> "null"
            is IntArray -> value.joinToString("/")
            is LongArray -> value.joinToString("/")
            is Array<*> -> value.joinToString("/")
            else -> value.toString()
        }
        // Commas and pipes inside a value would clash with the record's separators.
        val text = raw.replace(",", ";").replace("|", "/")
        // A value over 64 characters keeps its first 64 plus "...", so it can reach 67.
        return if (text.length > MAX_VALUE_CHARS) text.take(MAX_VALUE_CHARS) + "..." else text
    }
}
