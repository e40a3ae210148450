package com.example.bluetoothtest

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Singleton facade over [ClassicAddressBookState] that adds production
 * concerns: feature-flag gating, on-disk persistence via [AtRestCipher],
 * and debug overrides.
 */
object ClassicAddressBook {
    /**
     * Each sealed line is "<32-hex node id> <MAC> <learnedAtMs>", as written by
     * ClassicAddressBookState.encode().
     */
    private const val FILE_NAME = "classic-addresses.bin"
    // Legacy plaintext store, handed to SealedTextFile alongside the sealed one.
    private const val LEGACY_FILE_NAME = "classic-addresses.txt"

    @Volatile
    private var file: SealedTextFile? = null
    private var state = ClassicAddressBookState()
    private var loadedFromFile = false

    private val debugOverrides = ConcurrentHashMap<String, String>()

    @Synchronized
    fun attach(context: Context) {
        // Sealed with the at-rest key: the MAC↔NodeId mapping is an
        // identity link that must not sit on disk in plaintext.
        val dir = context.applicationContext.noBackupFilesDir
        attach(
            SealedTextFile(
                file = File(dir, FILE_NAME),
                cipher = { IdentityVerification.atRestCipher() },
                legacyPlain = File(dir, LEGACY_FILE_NAME),
            ),
        )
    }

    /** Attaches the given sealed store and reloads the book from it. */
    @Synchronized
    internal fun attach(storage: SealedTextFile) {
        file = storage
        // A newly attached store starts from an empty book so that entries from the previous store
        // are not carried over.
        state = ClassicAddressBookState()
        loadedFromFile = false
        reloadIfNeeded(storage)
        // Drops entries from the store that are already past their TTL, or that have a learn time
        // in the future.
        state.prune(System.currentTimeMillis())
    }

    /**
     * Debug-only remapping of node-id prefix -> MAC address, used when the
     * locally running debug instance should dial a different device than
     * production routing points at.
     * Format: {"7667dc2e4652": "02:00:00:00:00:02"}. No-op in release builds.
     */
    fun setDebugOverrides(entries: Map<String, String>) {
        // Cleared before the build check, so release builds always end up with no overrides.
        debugOverrides.clear()
        if (!BuildConfig.DEBUG) return
        for ((prefix, address) in entries) {
            val normalized = ClassicAddressBookState.normalizeAddress(address) ?: continue
            val key = prefix.lowercase(Locale.US)
            // Keys must be 12 lowercase hex chars (8 * 2 - 4), the same length toPrefixHex()
            // produces.
            if (key.length != 8 * 2 - 4 || !key.all { it in "0123456789abcdef" }) continue
            debugOverrides[key] = normalized
        }
    }

    fun debugOverride(prefix: ByteArray): String? = debugOverrides[prefix.toPrefixHex()]

    fun lookup(prefix: ByteArray): String? {
        synchronized(this) {
            if (!ClassicFeatures.current.bondFree) return null
            return state.lookup(prefix.toPrefixHex(), System.currentTimeMillis())
        }
    }

    fun learn(nodeId: NodeId, address: String?, direction: String, peerPseudonymous: Boolean = false) {
        synchronized(this) {
            if (!ClassicFeatures.current.bondFree || address == null) return
            // Never store a mapping for a peer that reports a pseudonymous
            // address: it would tie a rotating MAC to a stable node id.
            if (peerPseudonymous) return
            // Persists only when learn() reports a new node, a changed MAC, or a refresh more than
            // a day old, not on every connection.
            if (state.learn(nodeId.toString(), address, System.currentTimeMillis())) {
                persist()
                Log.i(
                    "BluetoothVideo",
                    "Classic address learned | " +
                        (if (BuildConfig.DEBUG) "peer=${nodeId.shortLabel()} | address=...${address.takeLast(5)} | " else "") +
                        "direction=$direction",
                )
            }
        }
    }

    fun forget(prefix: ByteArray, address: String) {
        synchronized(this) {
            if (state.forget(prefix.toPrefixHex(), address)) persist()
        }
    }

    fun clear() {
        synchronized(this) {
            state = ClassicAddressBookState()
            // Marked as loaded so the next persist() writes the empty book instead of merging the
            // store back in.
            loadedFromFile = true
            file?.delete()
        }
    }

    private fun reloadIfNeeded(storage: SealedTextFile): Boolean {
        if (loadedFromFile) return true
        // Fail closed (see SealedTextUnavailable): an unreadable store
        // never becomes an empty book that the next persist() would
        // then overwrite the learned addresses with.
        val text = try {
            storage.read()
        } catch (unavailable: SealedTextUnavailable) {
            return false
        }
        // Stored lines and in-memory entries are merged. Decode replays them by learn time, so for
        // each node the newest mapping wins.
        state = ClassicAddressBookState.decode(
            listOfNotNull(text, state.encode()).joinToString("\n"),
        )
        loadedFromFile = true
        return true
    }

    private fun persist() {
        val target = file ?: return
        // While the store is unreadable, nothing is written and the sealed file stays intact.
        if (!reloadIfNeeded(target)) return
        runCatching {
            target.write(state.encode())
        }.onFailure {
            // The book stays in memory only; only the failure class is logged.
            runCatching {
                Log.w("BluetoothVideo", "Classic address book not saved (${it.javaClass.simpleName})")
            }
        }
    }

    /**
     * Keeps the first 6 bytes as 12 lowercase hex chars, e.g. "7667dc2e4652". A shorter array is
     * zero-padded.
     */
    private fun ByteArray.toPrefixHex(): String = copyOf(8 - 2).joinToString("") { "%02x".format(it) }
}
