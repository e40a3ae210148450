package com.example.bluetoothtest

import android.content.Context
import java.io.File

/**
 * Process-wide access to the phone's block list ([BlockedPeopleStore]), sealed with the
 * identity-verification at-rest key.
 */
object BlockedPeople {
    const val FILE = "blocked-people.bin"

    @Volatile private var store: BlockedPeopleStore? = null

    /** Node prefixes (12 hex) of the blocked people, for lookups on the discovery path. */
    @Volatile private var prefixes: Set<String>? = null

    private fun store(context: Context): BlockedPeopleStore =
        store ?: synchronized(this) {
            store ?: run {
                WipeGuard.check("block list")
                val dir = File(context.applicationContext.noBackupFilesDir, "identity-verification")
                dir.mkdirs()
                BlockedPeopleStore(File(dir, FILE), IdentityVerification.atRestCipher()).also { store = it }
            }
        }

    internal fun installForTest(testStore: BlockedPeopleStore) = synchronized(this) {
        store = testStore
        prefixes = null
    }

    /** Blocks [fingerprint]; a new block also runs the policy's block side effects. */
    fun block(context: Context, fingerprint: IdentityFingerprint): BlockResult {
        val result = runCatching { store(context).add(fingerprint) }.getOrDefault(BlockResult.UNAVAILABLE)
        prefixes = null
        if (result == BlockResult.BLOCKED) PersonPolicy.onBlocked(fingerprint)
        return result
    }

    /** Unblocks [fingerprint]; false when it was not blocked or the list cannot be read. */
    fun unblock(context: Context, fingerprint: IdentityFingerprint): Boolean =
        runCatching { store(context).remove(fingerprint) }.getOrDefault(false).also { prefixes = null }

    /** Whether [fingerprint] is blocked; false while the list cannot be read. */
    fun isBlocked(context: Context, fingerprint: IdentityFingerprint): Boolean =
        store(context).contains(fingerprint)

    /** Whether any blocked identity has [nodeId]. */
    fun isBlockedNode(context: Context, nodeId: NodeId): Boolean = store(context).containsNode(nodeId)

    /** Whether the list exists but cannot be read. */
    fun isUnreadable(context: Context): Boolean = store(context).isUnreadable()

    /** Every blocked person, oldest block first; empty while unreadable. */
    fun list(context: Context): List<BlockedPerson> = store(context).all()

    /** Deletes the list, an unreadable one included. */
    fun reset(context: Context): Boolean =
        runCatching { store(context).reset() }.getOrDefault(false).also { prefixes = null }

    /** The node prefixes of the blocked people, read once and kept until the list changes. */
    fun cachedPrefixes(context: Context): Set<String> =
        prefixes ?: runCatching { list(context).mapTo(mutableSetOf()) { it.prefixHex } }
            .getOrDefault(emptySet())
            .also { prefixes = it }

    /** Drops the in-memory list during a wipe; the file goes with the wiped directory. */
    internal fun clearForWipe() = synchronized(this) {
        store?.dropCache()
        store = null
        prefixes = null
    }
}
