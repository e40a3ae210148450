package com.example.bluetoothtest

import android.content.Context
import android.util.Log
import java.security.MessageDigest

/**
 * Derives the generated stranger-name display from material the app already
 * produces, and installs the frozen word-list assets.
 *
 * What feeds the derivation (the caller picks which):
 * - a paired peer: its short RDI;
 * - a stranger: its announced rotating node ID — so the name moves with it.
 *
 * A blocked adjective/noun pair rerolls the whole derivation (up to a
 * fixed limit); the component digits reduce `byte % base`.
 */
object StrangerNames {
    /** Generated-name derivation domain, hashed ahead of every naming input. */
    const val DOMAIN = "BluetoothVideoMesh/Naming/StrangerName/1"

    /**
     * The frozen content assets and their SHA-256 fingerprints; the bytes
     * are checked against these before they are parsed.
     */
    const val ADJECTIVES_FILE = "adjectives-v2.txt"
    /**
     * These pin the exact asset bytes. Any edit, even to line endings, changes the hash, and
     * install is then skipped.
     */
    const val ADJECTIVES_SHA256 = "d832789668051db146496979eaf9d362b90f43c55d51febb9c825dc1e0417b46"
    const val NOUNS_FILE = "nouns-v2.txt"
    const val NOUNS_SHA256 = "1560dd97fdb19313fcdcfd6335c454d888d298ca2da595fc4c032d051ab4a39c"
    const val BLOCKED_PAIRS_FILE = "blocked-pairs-v2.txt"
    const val BLOCKED_PAIRS_SHA256 =
        "381d7404fe637a61ace734d6569103f159de2e27d2ea62adc54dae4f9acfa304"
    const val ASSET_DIRECTORY = "names"

    /** The v1 assets and their fingerprints. */
    const val V1_ADJECTIVES_FILE = "adjectives-v1.txt"
    const val V1_ADJECTIVES_SHA256 = "7d51bad8236ca9e8a910ceb3d2e749c49cae3f0e909107078893b1d5e9456131"
    const val V1_NOUNS_FILE = "nouns-v1.txt"
    const val V1_NOUNS_SHA256 = "d61dc92a1bf3a219ff62a119049b7e6aff8ce6a908dc39edd8b04a619bbcf995"

    /**
     * The reroll limit: a blocked pair reseeds and recomputes rather
     * than substituting a word, so the result stays deterministic; after
     * this many rerolls the last digest is taken as it is.
     */
    const val MAX_PAIR_ATTEMPTS = 16

    /**
     * The installed lists: loaded once at startup; null
     * until [install] succeeds, in which case [derive] returns null and the
     * display falls back to the handle.
     */
    @Volatile
    private var installed: StrangerNameLists? = null

    val isInstalled: Boolean
        get() = installed != null

    /**
     * Loads the lists from assets and installs them (idempotent). Any failure
     * leaves the lists uninstalled and logs: display degrades, launch does not.
     */
    fun install(context: Context) {
        // Once installed, later calls never reread the assets.
        if (installed != null) return
        // Catches a missing asset, a read error and the `IllegalArgumentException` from parsing
        // alike.
        runCatching {
            val adjectives = context.assets.open("$ASSET_DIRECTORY/$ADJECTIVES_FILE")
                .use { it.readBytes() }
            val nouns = context.assets.open("$ASSET_DIRECTORY/$NOUNS_FILE")
                .use { it.readBytes() }
            val pairs = context.assets.open("$ASSET_DIRECTORY/$BLOCKED_PAIRS_FILE")
                .use { it.readBytes() }
            installIfFrozen(adjectives, nouns, pairs)
        }.onFailure { e ->
            Log.w("BluetoothVideo", "Generated-name lists not loaded; the handle is shown", e)
        }
    }

    /**
     * The startup gate: hashes the raw asset bytes against the frozen
     * fingerprints and only then parses. A mismatch skips installing.
     * Returns whether it installed (testable without a Context).
     */
    internal fun installIfFrozen(
        adjectives: ByteArray,
        nouns: ByteArray,
        blockedPairs: ByteArray,
    ): Boolean {
        // Fingerprints are checked before decoding, so the parser only ever sees the pinned bytes.
        if (
            sha256Hex(adjectives) != ADJECTIVES_SHA256 ||
            sha256Hex(nouns) != NOUNS_SHA256 ||
            sha256Hex(blockedPairs) != BLOCKED_PAIRS_SHA256
        ) return false
        // `lines()` splits on `\n`, `\r\n` and `\r`. The empty last line after a trailing newline
        // is dropped by `parseText`.
        installed = StrangerNameLists.parseText(
            adjectivesText = adjectives.toString(Charsets.US_ASCII),
            nounsText = nouns.toString(Charsets.US_ASCII),
            blockedPairsText = blockedPairs.toString(Charsets.US_ASCII),
        )
        return true
    }

    /** Test seam: install (or clear) lists directly, bypassing the asset + fingerprint gate. */
    internal fun installForTest(lists: StrangerNameLists?) {
        installed = lists
    }

    /** The installed lists for rule enforcement. */
    internal fun currentListsForRules(): StrangerNameLists? = installed

    /**
     * A naming input — use the factories, which enforce widths.
     *
     * - [rdi]: a 6-byte RDI.
     * - [throwawayNodeId]: a rolling 16-byte node ID; the name tracks the ID.
     */
    class Input private constructor(internal val bytes: ByteArray) {
        companion object {
            fun rdi(bytes: ByteArray): Input {
                require(bytes.size == 6) { "An RDI is 6 bytes" }
                // Copied so that later changes to the caller's array cannot alter the derived
                // name.
                return Input(bytes.copyOf())
            }

            fun throwawayNodeId(bytes: ByteArray): Input {
                require(bytes.size == 16) { "A node ID is 16 bytes" }
                return Input(bytes.copyOf())
            }
        }
    }

    /**
     * Derives the display fields, or null when the lists are not installed.
     *
     * Digest byte use:
     * - `[0]` adjective index, `[1]` noun index.
     * - `[2]` F code — `byte % 8`.
     * - `[3]` RSSI label — `byte % 100`.
     * - ID tail — the last two bytes of the input itself, hex.
     */
    internal fun derive(input: Input, lists: StrangerNameLists? = installed): GeneratedName? {
        lists ?: return null
        val digest = digestFor(input, lists)
        // `and 0xFF` turns the signed byte into 0..255, which indexes a 256-word list directly;
        // byte -1 selects index 255.
        return GeneratedName(
            adjective = lists.adjectives[digest[0].toInt() and 0xFF],
            noun = lists.nouns[digest[1].toInt() and 0xFF],
            chip = (digest[2].toInt() and 0xFF) % 8,
            number = (digest[3].toInt() and 0xFF) % 100,
            idTail = input.bytes.takeLast(2).joinToString("") { "%02x".format(it) },
        )
    }

    /**
     * The digest after rerolls: hash the input under the frozen
     * domain string; if the first two bytes select a blocked pair, reseed
     * (append the attempt number) and recompute — up to
     * [MAX_PAIR_ATTEMPTS].
     */
    private fun digestFor(input: Input, lists: StrangerNameLists?): ByteArray {
        var attempt = 0
        while (true) {
            // A fresh instance per attempt, so no digest state carries between attempts or across
            // threads.
            val digest = MessageDigest.getInstance("SHA-256").run {
                update(DOMAIN.toByteArray(Charsets.US_ASCII))
                // The zero byte separates the domain string from the input bytes.
                update(0.toByte())
                update(input.bytes)
                // Attempt 0 hashes without a counter, which keeps the unblocked name equal to the
                // plain hash. Counters 1..16 fit in one byte.
                if (attempt > 0) update(attempt.toByte())
                digest()
            }
            // The limit is checked before the blocked test, so attempt 16's digest is returned
            // even if blocked, after at most 17 hashes.
            if (attempt >= MAX_PAIR_ATTEMPTS || lists == null) return digest
            if (!lists.isBlocked(digest[0].toInt() and 0xFF, digest[1].toInt() and 0xFF)) return digest
            attempt++
        }
    }

    /** Test seam: the four selection indices. */
    internal fun indices(input: Input, lists: StrangerNameLists? = installed): IntArray {
        val digest = digestFor(input, lists)
        // Uses the same rerolled digest as `derive`, so the indices match the displayed fields.
        return IntArray(4) { digest[it].toInt() and 0xFF }
    }

    /** Whole-asset fingerprint, as lowercase hex. */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
