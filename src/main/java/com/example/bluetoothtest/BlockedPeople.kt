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

    /** Bumped whenever the list changes, so a prefix set read before the change is not kept. */
    @Volatile private var generation = 0

    private fun invalidatePrefixes() = synchronized(this) {
        generation++
        prefixes = null
    }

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
        invalidatePrefixes()
    }

    /** Blocks [fingerprint]; a new block also runs the policy's block side effects. */
    fun block(context: Context, fingerprint: IdentityFingerprint): BlockResult {
        val result = runCatching { store(context).add(fingerprint) }.getOrDefault(BlockResult.UNAVAILABLE)
        invalidatePrefixes()
        if (result == BlockResult.BLOCKED) PersonPolicy.onBlocked(fingerprint)
        return result
    }

    /** Unblocks [fingerprint]; false when it was not blocked or the list cannot be read. */
    fun unblock(context: Context, fingerprint: IdentityFingerprint): Boolean =
        runCatching { store(context).remove(fingerprint) }.getOrDefault(false).also { invalidatePrefixes() }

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
        runCatching { store(context).reset() }.getOrDefault(false).also { invalidatePrefixes() }

    /** The node prefixes of the blocked people, read once and kept until the list changes. */
    fun cachedPrefixes(context: Context): Set<String> =
        prefixes ?: run {
            val seen = generation
            runCatching { list(context).mapTo(mutableSetOf()) { it.prefixHex } }
                .getOrDefault(emptySet())
                .also { synchronized(this@BlockedPeople) { if (generation == seen) prefixes = it } }
        }

    /** Drops the in-memory list during a wipe; the file goes with the wiped directory. */
    internal fun clearForWipe() = synchronized(this) {
        store?.dropCache()
        store = null
        invalidatePrefixes()
    }
}
