package com.example.bluetoothtest

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

/**
 * The encrypted, phone-local block list: device identities whose connections
 * this phone refuses.
 *
 * ### Persistence
 * Encrypted at rest under [AtRestCipher] and written atomically
 * ([atomicWrite]). The plaintext layout is:
 *
 * ```
 *   "BBP1"                  4-byte magic (ASCII)
 *   count                   unsigned 16-bit, big-endian
 *   count x {
 *     fingerprint           32 bytes
 *     blocked-at            signed 64-bit ms, big-endian
 *   }
 * ```
 *
 * ### Unreadable list
 * A list that exists but cannot be decrypted or parsed is reported once
 * through [onUnreadable] and then FAILS OPEN for lookups: [contains] and
 * [containsNode] answer false and [all] is empty.
 *
 * It is NOT treated as empty for writes: [add] answers
 * [BlockResult.STORE_UNREADABLE] and [remove] changes nothing, so the file
 * stays untouched on disk until [reset] deletes it.
 */
class BlockedPeopleStore(
    private val file: File,
    private val cipher: AtRestCipher,
    private val onUnreadable: (reason: String) -> Unit = { reason ->
        runCatching {
            // runCatching keeps a throwing logger from turning a read failure into an exception
            // out of the lookup.
            Log.w(
                "BluetoothVideo",
                (if (BuildConfig.DEBUG) "BENCHMARK " else "") +
                    "call_blocking: event=list_unreadable | fail_open=true | cause=$reason",
            )
        }
        Unit
    },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // All access is synchronized. The decoded list is cached until dropped.
    private var cache: List<BlockedPerson>? = null

    /** Whether the current unreadable state has already been reported. Cleared by a successful read. */
    private var unreadableLogged = false

    /** Every blocked person, in the order they were blocked. Empty if the list cannot be read. */
    @Synchronized
    fun all(): List<BlockedPerson> = loadOrNull() ?: emptyList()

    /** Whether the list exists but could not be read. */
    @Synchronized
    fun isUnreadable(): Boolean = loadOrNull() == null

    /** Whether this identity is blocked. False while the list is unreadable. */
    @Synchronized
    fun contains(fingerprint: IdentityFingerprint): Boolean {
        val list = loadOrNull()
        return list != null && list.any { it.fingerprint == fingerprint }
    }

    /** Whether any blocked identity has this node id. False while the list is unreadable. */
    @Synchronized
    fun containsNode(nodeId: NodeId): Boolean {
        val list = loadOrNull()
        return list != null && list.any { it.fingerprint.nodeId == nodeId }
    }

    /**
     * Blocks a device.
     *
     * Purely local. Idempotent: the earliest block time is kept, so a repeated
     * block does not rewrite the file or move the entry.
     */
    @Synchronized
    fun add(fingerprint: IdentityFingerprint): BlockResult {
        // Refusing writes here keeps an unreadable file from being overwritten by a one-entry
        // list.
        val current = loadOrNull() ?: return BlockResult.STORE_UNREADABLE
        // Checked before capacity, so re-blocking a known identity at MAX_BLOCKED answers
        // ALREADY_BLOCKED, not FULL.
        if (current.any { it.fingerprint == fingerprint }) return BlockResult.ALREADY_BLOCKED
        if (current.size >= MAX_BLOCKED) return BlockResult.FULL
        save(current + BlockedPerson(fingerprint, clock()))
        return BlockResult.BLOCKED
    }

    /**
     * Unblocks a device. Returns false if it was not blocked or the list
     * cannot be read.
     */
    @Synchronized
    fun remove(fingerprint: IdentityFingerprint): Boolean {
        val current = loadOrNull() ?: return false
        val remaining = current.filterNot { it.fingerprint == fingerprint }
        // Same size means no entry matched, so the file is not rewritten.
        if (remaining.size == current.size) return false
        save(remaining)
        return true
    }

    /**
     * Destroys the list entirely, INCLUDING an unreadable one. Returns false
     * if the file exists and could not be deleted.
     */
    @Synchronized
    fun reset(): Boolean {
        // A missing file counts as successfully deleted.
        val deleted = !file.exists() || file.delete()
        cache = null
        // Re-arms reporting, so a later unreadable file is reported again.
        unreadableLogged = false
        return deleted
    }

    /** Drops the in-memory copy so the next read re-derives from disk. */
    @Synchronized
    fun dropCache() {
        cache = null
    }

    private fun loadOrNull(): List<BlockedPerson>? {
        cache?.let { return it }
        // A missing file is cached as empty; a file appearing later stays unseen until dropCache
        // or reset.
        if (!file.exists()) return emptyList<BlockedPerson>().also { cache = it }
        return try {
            parse(cipher.open(file.readBytes()))
                .also {
                    cache = it
                    // A good read ends the unreadable episode, so the next failure is reported
                    // again.
                    unreadableLogged = false
                }
        } catch (error: Exception) {
            // Null is never cached, so every lookup retries the read, but only the first failure
            // reaches onUnreadable.
            if (!unreadableLogged) {
                unreadableLogged = true
                // Only the exception's class name is passed on, never its message.
                onUnreadable(error.javaClass.simpleName)
            }
            null
        }
    }

    private fun parse(plain: ByteArray): List<BlockedPerson> =
        DataInputStream(plain.inputStream()).use { input ->
            val magic = ByteArray(MAGIC.size).also(input::readFully)
            require(magic.contentEquals(MAGIC)) { "Not a block list" }
            val count = input.readUnsignedShort()
            // Bounds the allocation from a corrupt count; an unsigned short could otherwise ask
            // for 65535 entries.
            require(count <= MAX_BLOCKED) { "Too many blocked people" }
            List(count) {
                // Each entry is 32 fingerprint bytes plus an 8-byte time, so two entries make 4 +
                // 2 + 2 × 40 = 86 bytes.
                val bytes = ByteArray(32).also(input::readFully)
                BlockedPerson(
                    fingerprint = IdentityFingerprint.fromBytes(bytes),
                    blockedAtMs = input.readLong(),
                )
            }.also {
                // Any byte past the last entry makes the whole list unreadable.
                require(input.read() == -1) { "Trailing bytes in block list" }
            }
        }

    private fun save(people: List<BlockedPerson>) {
        val bytes = ByteArrayOutputStream().also { out ->
            DataOutputStream(out).use { output ->
                output.write(MAGIC)
                // writeShort keeps only the low 16 bits; MAX_BLOCKED of 512 keeps the count in
                // range.
                output.writeShort(people.size)
                people.forEach { person ->
                    output.write(person.fingerprint.bytes())
                    output.writeLong(person.blockedAtMs)
                }
            }
        }.toByteArray()
        WipeGuard.guardedWrite("block list") {
            atomicWrite(file, cipher.seal(bytes))
        }
        // Set only after the write returns; if it throws, the cache keeps the previous list.
        cache = people
    }

    companion object {
        const val MAX_BLOCKED = 512

        private val MAGIC = "BBP1".toByteArray(Charsets.US_ASCII)
    }
}
