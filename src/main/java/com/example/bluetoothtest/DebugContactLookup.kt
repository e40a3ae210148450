package com.example.bluetoothtest

import java.util.Locale

/**
 * Resolves a hex node-id prefix to a single contact entry. Checks the cached
 * list first and reloads the list once on a miss.
 */
internal object DebugContactLookup {
    class Result(val entry: ContactEntry?, val fromStore: Boolean, val why: String)

    fun find(
        prefix: String,
        cached: List<ContactEntry>,
        fresh: () -> List<ContactEntry>,
    ): Result {
        val wanted = prefix.lowercase(Locale.US)
        /**
         * Case-insensitive; Locale.US keeps lowercasing locale-independent. Needs at least 4 hex
         * chars.
         */
        val valid = wanted.length >= 4 &&
            wanted.all { it in '0'..'9' || it in 'a'..'f' }
        if (!valid) return Result(null, false, "bad_prefix")

        /**
         * Null on both zero and several matches.
         */
        fun pick(list: List<ContactEntry>) =
            list.filter { it.nodeIdHex.startsWith(wanted) }.singleOrNull()

        /**
         * A cache miss or ambiguity triggers one reload; fromStore is true only for a hit after
         * reload.
         */
        pick(cached)?.let { return Result(it, false, "") }

        val reloaded = fresh()
        pick(reloaded)?.let { return Result(it, true, "") }
        val matches = reloaded.count { it.nodeIdHex.startsWith(wanted) }
        return Result(
            null,
            false,
            when {
                matches > 1 -> "ambiguous_prefix"
                reloaded.isEmpty() -> "no_verified_contacts"
                else -> "not_verified"
            },
        )
    }
}
