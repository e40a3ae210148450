package com.example.bluetoothtest

import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import javax.crypto.AEADBadTagException

/**
 * The user's verified contacts, stored encrypted on the device.
 *
 * An absent file is the starting state: every peer simply remains Unverified.
 *
 * It is a flat file at rest, sealed with [AtRestCipher].
 *
 * On-disk layout (the opened blob):
 *   magic(4)  "BVC1"
 *   count(uint16)
 *   count × { fingerprint(32) | verified_at_unix_ms(int64) | method(uint8)
 *             | name_len(uint8) | name(utf8) }
 *
 * Thread-safety: every operation, including the cache read in [all], is guarded by the
 * store monitor, so a read never races a concurrent save.
 */
class VerifiedContactStore(
    private val file: File,
    private val cipher: AtRestCipher,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    private var cache: List<VerifiedContact>? = null

    private var lastFailure: StoreUnreadableCause? = null

    private var latched: StoreUnreadableCause? = null

    private var transientFailures: Int = 0

    private var retryAtMs: Long = 0

    /**
     * Fired (best-effort, exceptions swallowed) when the store becomes unreadable under a
     * cause different from the last recorded one — never on a repeat read of the same
     * condition. Null by default.
     */
    @Volatile var unreadableListener: ((StoreUnreadableCause) -> Unit)? = null

    /** Every verified contact. Fail-closed on an unreadable store (returns empty). */
    @Synchronized
    fun all(): List<VerifiedContact> = loadOrNull().orEmpty()

    /** True when the store currently cannot be read, regardless of emptiness. */
    @Synchronized fun isUnreadable(): Boolean = unreadableCause() != null

    /** Why the store is currently unreadable; null means it is readable. */
    @Synchronized
    fun unreadableCause(): StoreUnreadableCause? {
        loadOrNull()
        // A latched permanent cause takes precedence over the last recorded one.
        return latched ?: lastFailure
    }

    /**
     * True if there may be AT LEAST ONE stored contact — deliberately not an exact count.
     *
     * Does NOT require reading the plaintext: with no cache loaded, it answers from the
     * latch and the file's existence alone. A store that is latched unreadable, or whose
     * file exists but has not been loaded, reports TRUE here. A caller that needs to know
     * whether the store can actually be read must consult [isUnreadable].
     */
    @Synchronized
    fun hasAny(): Boolean {
        // Answers without decrypting: a cached list is exact; otherwise a latch or an existing
        // file counts as "maybe some".
        return cache?.isNotEmpty() ?: (latched != null || file.exists())
    }

    /** The repair banner for the current store state. */
    @Synchronized fun banner(): StoreBanner = VerifiedStoreRecovery.banner(unreadableCause())

    private fun retryWaitMs(): Long {
        // Example: retryAtMs 10_000 at clock 4_000 waits 6_000 ms; if the clock jumps back so the
        // wait exceeds 60_000, the result is 0 and the next load retries at once.
        val wait = retryAtMs - clock()
        // Bounded to one minute either way: a backward clock jump at most
        // forces one retry.
        return if (wait in 1..60_000L) wait else 0L
    }

    /** Milliseconds until the next load attempt, or null when no timed retry is armed. */
    @Synchronized
    fun retryDueInMs(): Long? {
        // A latched failure never retries, so no delay is reported for it even if the last failure
        // was transient.
        val transient = lastFailure != null && lastFailure!!.transient && latched == null
        return if (transient) retryWaitMs() else null
    }

    /**
     * Record that [confirmed] is a verified contact named [displayName], where
     * [authenticated] is the fingerprint bound to the node the caller authenticated the
     * current session against.
     *
     * A null [authenticated] is refused as [MarkVerifiedResult.NO_AUTHENTICATED_SESSION];
     * one that does not equal [confirmed] is refused as
     * [MarkVerifiedResult.FINGERPRINT_MISMATCH].
     *
     * A blank [displayName] keeps the existing contact's name (or empty for a new
     * contact); otherwise the normalized name is stored. An existing entry for the same
     * fingerprint is replaced with a fresh timestamp and [method].
     *
     * Refuses ([MarkVerifiedResult.PREFIX_CONFLICT]) a node that presents the same 6-byte
     * node-id prefix as a different stored contact, since prefix-keyed lookups would make
     * either one ambiguous.
     */
    @Synchronized
    @Throws(IOException::class)
    fun markVerified(
        authenticated: IdentityFingerprint?,
        confirmed: IdentityFingerprint,
        displayName: String,
        method: VerificationMethod,
    ): MarkVerifiedResult {
        if (authenticated == null) return MarkVerifiedResult.NO_AUTHENTICATED_SESSION
        if (authenticated != confirmed) return MarkVerifiedResult.FINGERPRINT_MISMATCH

        // Refusing here keeps an unreadable file from being overwritten by a list built from
        // nothing, which would silently drop every stored contact.
        val existing = loadOrNull() ?: return MarkVerifiedResult.STORE_UNREADABLE
        val sameNode = existing.firstOrNull { it.fingerprint == confirmed }
        // A blank name keeps the existing contact's name; anything else is normalized.
        val name =
            if (displayName.isBlank()) sameNode?.displayName.orEmpty()
            else IdentityQrCodec.normalizeName(displayName)

        // Two different nodes may never share one node-id prefix in the store.
        if (existing.any { it.fingerprint != confirmed && samePrefix(it.fingerprint, confirmed) }) {
            return MarkVerifiedResult.PREFIX_CONFLICT
        }

        val rest = existing.filter { it.fingerprint != confirmed }

        // The cap is checked after removing the old entry, so re-verifying an existing contact in
        // a full store still succeeds: 1024 stored, one is confirmed, rest is 1023, allowed.
        if (rest.size >= MAX_CONTACTS) return MarkVerifiedResult.STORE_FULL

        // The updated entry moves to the end of the list.
        save(rest + VerifiedContact(confirmed, name, clock(), method))
        return MarkVerifiedResult.VERIFIED
    }

    /**
     * Rename an existing verified contact, leaving every other field untouched
     * (fingerprint, verification timestamp, method). Only the display label changes.
     *
     * Returns [RenameResult.INVALID_NAME] when [displayName] fails label normalization,
     * [RenameResult.NOT_FOUND] for a fingerprint with no verified contact and
     * [RenameResult.STORE_UNREADABLE] when the store could not be read.
     */
    @Synchronized
    @Throws(IOException::class)
    fun rename(fingerprint: IdentityFingerprint, displayName: String): RenameResult {
        // Name validation runs before the store is read, so an invalid name is reported even when
        // the store is unreadable.
        val name =
            try {
                LabelText.normalize(LabelKind.PERSON_NAME, displayName)
            } catch (_: Throwable) {
                return RenameResult.INVALID_NAME
            }

        val existing = loadOrNull() ?: return RenameResult.STORE_UNREADABLE
        val target =
            existing.firstOrNull { it.fingerprint == fingerprint } ?: return RenameResult.NOT_FOUND

        // Renaming to the current name is reported as success without rewriting the file.
        if (target.displayName == name) return RenameResult.RENAMED

        save(existing.map { if (it.fingerprint == fingerprint) it.copy(displayName = name) else it })
        return RenameResult.RENAMED
    }

    /** Forget a verified contact. Returns false if it was not present (or unreadable). */
    @Synchronized
    @Throws(IOException::class)
    fun forget(fingerprint: IdentityFingerprint): Boolean {
        val existing = loadOrNull() ?: return false
        val rest = existing.filterNot { it.fingerprint == fingerprint }
        // Equal sizes mean no entry matched, and nothing is written.
        if (rest.size == existing.size) return false
        save(rest)
        return true
    }

    /** Remove the backing file entirely. Also clears the latch. */
    @Synchronized
    fun reset(): Boolean {
        // An absent file counts as deleted. A failed delete records IO_ERROR with retryAtMs 0, so
        // the next read retries immediately.
        val deleted = !file.exists() || file.delete()
        cache = null
        latched = null
        lastFailure = if (deleted) null else StoreUnreadableCause.IO_ERROR
        transientFailures = 0
        retryAtMs = 0
        return deleted
    }

    /**
     * Classify [peerFingerprint] (a node id and its key) against the store.
     *
     * [peerNodeId] must equal `peerFingerprint.nodeId`; a caller passing a
     * mismatched pair gets [VerificationState.MISMATCH] rather than a bogus
     * verified state, because the two are one identity's claim.
     */
    @Synchronized
    fun state(peerNodeId: NodeId, peerFingerprint: IdentityFingerprint): VerificationState {
        // Checked first, so a mismatched pair never reads the store.
        if (peerFingerprint.nodeId != peerNodeId) return VerificationState.MISMATCH
        // Empty store => nothing is recorded => Unverified, and we never read the key.
        if (!hasAny()) return VerificationState.UNVERIFIED
        val contacts = loadOrNull() ?: return VerificationState.STORE_UNREADABLE
        return when {
            contacts.any { it.fingerprint == peerFingerprint } -> VerificationState.VERIFIED
            // Same prefix but a different fingerprint means another identity is claiming a
            // verified node's prefix.
            contacts.any { samePrefix(it.fingerprint, peerFingerprint) } ->
                VerificationState.MISMATCH
            else -> VerificationState.UNVERIFIED
        }
    }

    /**
     * Classify by node id alone, for callers that have not yet seen a key.
     *
     * An empty store is treated as [VerificationState.UNVERIFIED].
     */
    @Synchronized
    fun stateForNodeId(nodeId: NodeId): VerificationState {
        if (!hasAny()) return VerificationState.UNVERIFIED
        // copyOf pads with zero bytes if the node id is shorter than six.
        val prefix = nodeId.toByteArray().copyOf(6)
        val contacts = loadOrNull() ?: return VerificationState.STORE_UNREADABLE
        val sameSixPrefix = contacts.filter { it.fingerprint.nodePrefix().contentEquals(prefix) }
        return when {
            sameSixPrefix.isEmpty() -> VerificationState.UNVERIFIED
            // Any same-prefix contact with a different node id leaves the result as MISMATCH.
            sameSixPrefix.any { it.fingerprint.nodeId == nodeId } -> VerificationState.VERIFIED
            else -> VerificationState.MISMATCH
        }
    }

    /** The verified contact whose node-id prefix matches [prefix], or null. */
    @Synchronized
    fun contactForPrefix(prefix: ByteArray): VerifiedContact? {
        // With no file and no cache this returns null without attempting a decrypt.
        if (!hasAny()) return null
        return loadOrNull()?.firstOrNull { it.fingerprint.nodePrefix().contentEquals(prefix) }
    }

    /**
     * Drop the in-memory cache and failure state, forcing the next read to load (and
     * decrypt) from disk.
     */
    @Synchronized
    internal fun dropCache() {
        cache = null
        latched = null
        lastFailure = null
        transientFailures = 0
        retryAtMs = 0
    }

    // ---- load / save ------------------------------------------------------

    private class LoadFailure(val reason: StoreUnreadableCause, cause: Throwable) :
        Exception(cause)

    /**
     * The contacts, or null when the store is unreadable. Never throws; an EMPTY list
     * means readable-and-empty. Reads from [cache] when present; [load] decrypts ONLY on
     * a cache miss. A permanent failure latches; a transient one arms a backoff retry.
     */
    private fun loadOrNull(): List<VerifiedContact>? {
        cache?.let {
            return it
        }
        /**
         * A permanent failure stays latched: no further decrypt is attempted until reset,
         * dropCache or a successful save clears it.
         */
        if (latched != null) return null

        /**
         * During a transient backoff window the store reports unreadable without touching the
         * disk, so repeated reads don't hammer a failing Keystore.
         */
        if (lastFailure != null && lastFailure!!.transient) {
            if (retryWaitMs() > 0) return null
        }
        try {
            val loaded = load()
            cache = loaded
            lastFailure = null
            transientFailures = 0
            retryAtMs = 0
            return loaded
        } catch (failure: LoadFailure) {
            if (failure.reason.transient) {
                transientFailures += 1
                retryAtMs = clock() + VerifiedStoreRecovery.retryDelayMs(transientFailures)
            } else {
                latched = failure.reason
            }
            // Logging and the listener fire only when the cause changes, so a retry loop hitting
            // the same error stays quiet.
            if (lastFailure != failure.reason) {
                lastFailure = failure.reason
                // Logged once per distinct cause; only the error class name is logged,
                // never any stored data.
                try {
                    val r = failure.reason
                    val c = failure.cause?.javaClass?.simpleName
                    val verdict = if (failure.reason.transient) "retried with backoff" else "reset required"
                    Log.w("BluetoothVideo", "SECURITY verified-contact store unreadable: cause=$r | error=$c | $verdict")
                } catch (_: Throwable) {
                }
                // Listener exceptions are swallowed so a faulty callback cannot turn a null result
                // into a throw.
                unreadableListener?.let { l ->
                    try {
                        l(failure.reason)
                    } catch (_: Throwable) {
                    }
                }
            }
            return null
        }
    }

    private fun load(): List<VerifiedContact> {
        // A missing file is a readable, empty store, not a failure.
        if (!file.exists()) return emptyList()
        val sealed =
            try {
                file.readBytes()
            } catch (e: IOException) {
                throw LoadFailure(StoreUnreadableCause.IO_ERROR, e)
            }
        val plain =
            try {
                cipher.open(sealed)
            } catch (e: AEADBadTagException) {
                // Distinguishes "the data is wrong" from "the Keystore is
                // momentarily unreachable".
                throw LoadFailure(StoreUnreadableCause.CORRUPT_FILE, e)
            } catch (e: IllegalArgumentException) {
                // A malformed sealed blob is corrupt data, not a transient error,
                // so it must not arm a retry that can never succeed.
                throw LoadFailure(StoreUnreadableCause.CORRUPT_FILE, e)
            } catch (e: Exception) {
                // Caught after the two specific cases, which it would otherwise absorb; anything
                // else from opening is classed as a Keystore problem rather than bad data.
                throw LoadFailure(StoreUnreadableCause.KEYSTORE_ERROR, e)
            }
        return try {
            parse(plain)
        } catch (e: Exception) {
            // Any parse error, including running out of bytes mid-record, is classed as a corrupt
            // file.
            throw LoadFailure(StoreUnreadableCause.CORRUPT_FILE, e)
        }
    }

    private fun parse(plain: ByteArray): List<VerifiedContact> {
        DataInputStream(ByteArrayInputStream(plain)).use { input ->
            val magic = ByteArray(4)
            input.readFully(magic)
            require(magic.contentEquals(MAGIC)) { "Not a verified-contact store" }
            val count = input.readUnsignedShort()
            // Checked before allocating the list, so a corrupt count cannot size it past
            // MAX_CONTACTS.
            require(count <= MAX_CONTACTS) { "Too many verified contacts" }
            val out = ArrayList<VerifiedContact>(count)
            repeat(count) {
                val fp = ByteArray(32)
                input.readFully(fp)
                val at = input.readLong()
                val method = VerificationMethod.fromWire(input.readUnsignedByte())
                val nameLen = input.readUnsignedByte()
                val nameBytes = ByteArray(nameLen)
                input.readFully(nameBytes)
                out.add(
                    VerifiedContact(
                        fingerprint = IdentityFingerprint.fromBytes(fp),
                        displayName = String(nameBytes, Charsets.UTF_8),
                        verifiedAtMs = at,
                        method = method,
                    )
                )
            }
            // Extra bytes after the last record are rejected rather than ignored.
            require(input.read() == -1) { "Trailing bytes in verified-contact store" }
            return out
        }
    }

    private fun save(contacts: List<VerifiedContact>) {
        val buf = ByteArrayOutputStream()
        DataOutputStream(buf).use { output ->
            output.write(MAGIC)
            // The count is written as a 16-bit value; MAX_CONTACTS fits.
            output.writeShort(contacts.size)
            for (c in contacts) {
                output.write(c.fingerprint.bytes())
                output.writeLong(c.verifiedAtMs)
                output.writeByte(c.method.wireValue)
                val name = c.displayName.toByteArray(Charsets.UTF_8)
                output.writeByte(name.size)
                output.write(name)
            }
        }
        // Creates the directory so the first save works on a fresh install.
        file.parentFile?.mkdirs()
        // The sealed write goes through WipeGuard.
        WipeGuard.guardedWrite("verified contacts") {
            // The plaintext is sealed in memory and written whole through atomicWrite.
            atomicWrite(file, cipher.seal(buf.toByteArray()))
        }
        // Reached only after the write returns. A throwing write leaves the cache and failure
        // state as they were. A successful one clears any latch, since the file now holds freshly
        // sealed data.
        cache = contacts
        latched = null
        lastFailure = null
        transientFailures = 0
        retryAtMs = 0
    }

    companion object {
        /** The on-disk format magic. */
        private val MAGIC = "BVC1".toByteArray(Charsets.US_ASCII)

        /** Hard cap, so a corrupt count can never drive an unbounded allocation. */
        const val MAX_CONTACTS: Int = 1024

        /** True when two fingerprints claim the same 6-byte node-id prefix. */
        internal fun samePrefix(a: IdentityFingerprint, b: IdentityFingerprint): Boolean =
            a.nodePrefix().contentEquals(b.nodePrefix())
    }
}
