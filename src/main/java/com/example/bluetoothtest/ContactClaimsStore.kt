package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

/**
 * Best-effort contact claims.
 *
 * Persistence is one file, written atomically and sealed with [cipher]. Corruption is never read
 * as an empty store: a failed read is latched, and the store then reports itself unreadable.
 */
class ContactClaimsStore(
    private val file: File,
    private val cipher: AtRestCipher,
) {

    /**
     * Null until the first successful load; afterwards it mirrors the file as last read or
     * written.
     */
    private var cache: List<ContactClaim>? = null

    /** Latched once a read has failed. */
    private var latched = false

    @Synchronized
    fun all(): List<ContactClaim> = loadOrNull() ?: emptyList()

    /** True when the store existed but could not be opened. */
    @Synchronized
    fun isUnreadable(): Boolean = loadOrNull() == null

    @Synchronized
    fun get(fingerprint: IdentityFingerprint): ContactClaim? =
        loadOrNull()?.firstOrNull { it.fingerprint == fingerprint }

    /**
     * Record what [fingerprint]'s owner CLAIMS to be called.
     *
     * Returns [ClaimRecordResult.STORE_FULL] rather than dropping the claim.
     */
    @Synchronized
    fun recordClaim(fingerprint: IdentityFingerprint, name: String, nowMs: Long): ClaimRecordResult {
        // A name carries authority only as a plain, bounded caption: see LabelText.
        if (!LabelText.isCanonical(LabelKind.PERSON_NAME, name)) return ClaimRecordResult.INVALID_NAME
        // An unreadable store refuses writes, so a save never replaces an unopenable file with a
        // fresh list.
        val existing = loadOrNull() ?: return ClaimRecordResult.STORE_UNREADABLE
        val current = existing.firstOrNull { it.fingerprint == fingerprint }
        return when {
            current == null -> {
                // Only a new entry grows the list, so the cap is checked here alone.
                if (existing.size >= MAX_CLAIMS) return ClaimRecordResult.STORE_FULL
                save(existing + ContactClaim(fingerprint, name, nowMs, name, scannedBothWays = false))
                ClaimRecordResult.FIRST
            }
            current.claimedName == name -> ClaimRecordResult.UNCHANGED
            else -> {
                // An empty claimed name marks an entry added by markScannedBothWays, so its first
                // real name counts as the first claim and is adopted.
                val first = current.claimedName.isEmpty()
                save(existing.map {
                    if (it.fingerprint != fingerprint) {
                        it
                    } else {
                        it.copy(
                            claimedName = name,
                            claimedAtMs = nowMs,
                            // The FIRST claim is adopted; a changed one NEVER is. That is the point.
                            acknowledgedName = if (first) name else it.acknowledgedName,
                        )
                    }
                })
                if (first) ClaimRecordResult.FIRST else ClaimRecordResult.CHANGED
            }
        }
    }

    /**
     * Accept the current claim as the acknowledged name.
     *
     * Returns false when there is no claim or it is already acknowledged.
     */
    @Synchronized
    fun acknowledge(fingerprint: IdentityFingerprint): Boolean {
        val current = loadOrNull() ?: return false
        val claim = current.firstOrNull { it.fingerprint == fingerprint } ?: return false
        if (claim.acknowledgedName == claim.claimedName) return false
        save(current.map {
            if (it.fingerprint != fingerprint) it else it.copy(acknowledgedName = it.claimedName)
        })
        return true
    }

    /**
     * Record that [fingerprint] has been scanned both ways, adding an unnamed claim when there is
     * none yet.
     */
    @Synchronized
    fun markScannedBothWays(fingerprint: IdentityFingerprint, nowMs: Long): Boolean {
        val current = loadOrNull() ?: return false
        val claim = current.firstOrNull { it.fingerprint == fingerprint }
        // Already marked: report success without rewriting the file.
        if (claim != null && claim.scannedBothWays) return true
        if (claim != null) {
            save(current.map {
                if (it.fingerprint != fingerprint) it else it.copy(scannedBothWays = true)
            })
            return true
        }
        // Unknown key: add an unnamed claim, unless the store is full.
        if (current.size >= MAX_CLAIMS) return false
        save(
            current + ContactClaim(
                fingerprint,
                claimedName = "",
                claimedAtMs = nowMs,
                acknowledgedName = "",
                scannedBothWays = true,
            )
        )
        return true
    }

    @Synchronized
    fun forget(fingerprint: IdentityFingerprint): Boolean {
        val current = loadOrNull() ?: return false
        val remaining = current.filterNot { it.fingerprint == fingerprint }
        if (remaining.size == current.size) return false
        // Removing the last entry deletes the file rather than writing a zero-count store; load
        // reads a missing file as empty.
        if (remaining.isEmpty()) deleteFile() else save(remaining)
        return true
    }

    /** Wipe by deleting the store file. */
    @Synchronized
    fun reset(): Boolean {
        // Deleting also clears the latch, so an unreadable store becomes empty and writable again.
        deleteFile()
        return true
    }

    @Synchronized
    internal fun dropCache() {
        cache = null
        latched = false
    }

    private fun deleteFile() {
        runCatching { file.delete() }
        cache = emptyList()
        latched = false
    }

    private fun loadOrNull(): List<ContactClaim>? {
        cache?.let { return it }
        // After a failed read, nothing retries until dropCache, save or a delete clears the latch.
        if (latched) return null
        return try {
            load().also { cache = it }
        } catch (e: Exception) {
            // Never read failure as emptiness.
            latched = true
            null
        }
    }

    private fun load(): List<ContactClaim> {
        // A missing file is a genuinely empty store, not a failure.
        if (!file.exists()) return emptyList()
        val bytes = cipher.open(file.readBytes())
        return DataInputStream(bytes.inputStream()).use { stream ->
            val magic = ByteArray(4).also { stream.readFully(it) }
            require(magic.contentEquals(MAGIC)) { "Not a contact-claims store" }
            val count = stream.readUnsignedShort()
            // The count is an unsigned short, up to 65535, so the cap also bounds the list
            // allocated below.
            require(count <= MAX_CLAIMS) { "Too many claims" }
            val claims = ArrayList<ContactClaim>(count)
            for (i in 0 until count) {
                val fingerprint = ByteArray(32).let {
                    stream.readFully(it)
                    IdentityFingerprint.fromBytes(it)
                }
                val claimedAtMs = stream.readLong()
                val flags = stream.readUnsignedByte()
                // Each name length is one unsigned byte (0 to 255), and the check below narrows it
                // to MAX_NAME_BYTES.
                val claimedName = ByteArray(stream.readUnsignedByte()).let {
                    stream.readFully(it)
                    String(it, Charsets.UTF_8)
                }
                val acknowledgedName = ByteArray(stream.readUnsignedByte()).let {
                    stream.readFully(it)
                    String(it, Charsets.UTF_8)
                }
                require(
                    claimedName.toByteArray(Charsets.UTF_8).size <= MAX_NAME_BYTES &&
                        acknowledgedName.toByteArray(Charsets.UTF_8).size <= MAX_NAME_BYTES
                )
                claims += ContactClaim(
                    fingerprint = fingerprint,
                    claimedName = claimedName,
                    claimedAtMs = claimedAtMs,
                    acknowledgedName = acknowledgedName,
                    scannedBothWays = flags and FLAG_BOTH_WAYS != 0,
                )
            }
            // Leftover bytes mean the layout did not match, so the whole file is rejected.
            require(stream.read() == -1) { "Trailing bytes in contact-claims store" }
            claims
        }
    }

    private fun save(claims: List<ContactClaim>) {
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use { stream ->
            stream.write(MAGIC)
            // writeShort keeps only the low 16 bits; counts stay within MAX_CLAIMS through the
            // checks in recordClaim and markScannedBothWays.
            stream.writeShort(claims.size)
            for (claim in claims) {
                stream.write(claim.fingerprint.bytes())
                stream.writeLong(claim.claimedAtMs)
                stream.writeByte(if (claim.scannedBothWays) FLAG_BOTH_WAYS else 0)
                val claimedName = claim.claimedName.toByteArray(Charsets.UTF_8)
                // The length is a single byte, so each name must encode to at most 255 bytes; load
                // rejects more than MAX_NAME_BYTES.
                stream.writeByte(claimedName.size)
                stream.write(claimedName)
                val acknowledgedName = claim.acknowledgedName.toByteArray(Charsets.UTF_8)
                stream.writeByte(acknowledgedName.size)
                stream.write(acknowledgedName)
            }
        }
        file.parentFile?.mkdirs()
        WipeGuard.guardedWrite("contact claims") {
            atomicWrite(file, cipher.seal(buffer.toByteArray()))
        }
        // The cache changes only after the write returns, so a throwing write leaves the previous
        // list cached.
        cache = claims
        latched = false
    }

    companion object {
        /**
         * Layout: magic, 2-byte count, then per entry a 32-byte fingerprint, an 8-byte time, a
         * flag byte and two length-prefixed names. For example, one entry with both names empty is
         * 6 + 43 = 49 bytes before sealing.
         */
        private val MAGIC = "BCC1".toByteArray(Charsets.US_ASCII)
        private const val FLAG_BOTH_WAYS = 0x01

        // Bounds the count a corrupted file could otherwise claim.
        const val MAX_CLAIMS = 1024
        const val MAX_NAME_BYTES = 32
    }
}
