package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.BitSet
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

/**
 * The random-access store for file transfers.
 *
 *  • every block is encrypted separately with AES-256-GCM;
 *  • the block index is bound into the authenticated data, so a valid block cannot be swapped to
 *    another position;
 *  • the nonce is derived from the block index under a per-file key, so two blocks of the same
 *    file can never share a (key, nonce) pair;
 *  • a block, once written, is immutable — rewriting it with different bytes is an error.
 *
 * Thread-safe: a single lock guards all state.
 */
class FileVault(
    private val root: File,
    private val cipher: AtRestCipher,
    private val random: SecureRandom = SecureRandom()
) {
    /** A file under vault management. */
    class Info(
        val localId: String,
        val owner: String,
        val totalSize: Long,
        internal val key: ByteArray,
        internal val written: BitSet
    ) {
        val blockCount: Int get() = blocksFor(totalSize)
        val writtenBlocks: Int get() = written.cardinality()
        val complete: Boolean get() = writtenBlocks == blockCount

        /** Bytes this file takes on disk, authentication tags included. */
        val physicalBytes: Long get() = totalSize + blockCount * TAG_BYTES.toLong()

        /** Plain length of a block; only the last block of a file is short. */
        fun plainLength(index: Int): Int =
            if (index < blockCount - 1) BLOCK else (totalSize - index.toLong() * BLOCK).toInt()
    }

    private val files = LinkedHashMap<String, Info>()

    init {
        root.mkdirs()
        // listFiles returns null on an I/O error, and then nothing is loaded.
        root.listFiles { f -> f.isDirectory }?.forEach { dir ->
            // A directory without meta, or whose meta fails its tag, its checks or its name, is
            // removed. One whose existing meta cannot be read now is left in place for a later start.
            runCatching { loadMeta(dir) }
                .onFailure {
                    if (it !is AEADBadTagException && it !is IllegalArgumentException && File(dir, META).exists()) {
                        return@forEach
                    }
                }
                .getOrNull()
                ?.takeIf { it.localId == dir.name }
                ?.let { files[it.localId] = it }
                ?: dir.deleteRecursively()
        }
    }

    @Synchronized fun info(localId: String): Info? = files[localId]
    @Synchronized fun ids(): Set<String> = files.keys.toSet()
    @Synchronized fun usedBytes(): Long = files.values.sumOf { it.physicalBytes }
    @Synchronized fun usedBytes(owner: String): Long =
        files.filterValues { it.owner == owner }.values.sumOf { it.physicalBytes }

    @Synchronized
    fun create(owner: String, totalSize: Long): String {
        require(totalSize in 1..MAX_FILE_SIZE) { "Invalid vault file size" }
        // The 16 random bytes become the directory name. The init check compares that name against
        // the id read back from meta.
        val id = ByteArray(16).also(random::nextBytes).sfHex()
        val info = Info(id, owner, totalSize, ByteArray(32).also(random::nextBytes), BitSet())
        val dir = File(root, id)
        dir.mkdirs()
        // The data file starts empty. Records are written at their own offsets in any order,
        // leaving gaps.
        File(dir, DATA).createNewFile()
        saveMeta(dir, info)
        files[id] = info
        return id
    }

    /**
     * Writes blocks starting at [firstBlock]. Idempotent: re-writing a block with the *same* bytes
     * is a no-op reported as success; re-writing it with different bytes throws
     * [VaultImmutableException].
     */
    @Synchronized
    fun writeBlocks(localId: String, firstBlock: Int, data: ByteArray) {
        val info = files[localId] ?: throw IllegalArgumentException("Unknown vault file")
        require(data.isNotEmpty() && firstBlock >= 0) { "Nothing to write" }
        val blocks = (data.size + BLOCK - 1) / BLOCK
        require(firstBlock + blocks <= info.blockCount) { "Write past the end of the file" }

        var dirty = false
        val dir = File(root, localId)
        openRandomAccess(File(dir, DATA), "rw").use { raf ->
            for (i in 0 until blocks) {
                val index = firstBlock + i
                val plain = data.copyOfRange(i * BLOCK, minOf(data.size, (i + 1) * BLOCK))
                // Every block except the last must be a full 4096 bytes, so a write must start and
                // end on block boundaries.
                require(plain.size == info.plainLength(index)) { "Block $index has the wrong length" }

                // Records sit at fixed strides of BLOCK_RECORD (4112 bytes), so block 3 starts at
                // 12336 whether or not earlier blocks exist.
                val offset = index.toLong() * BLOCK_RECORD
                val existing = readPhysical(raf, offset, plain.size + TAG_BYTES)
                if (existing != null) {
                    val stored = try {
                        decrypt(info, index, existing)
                    } catch (e: GeneralSecurityException) {
                        throw VaultDamagedException("Block $index does not authenticate; allocate a new vault file")
                    }
                    // Both buffers are compared in constant time, and the decrypted copy is wiped
                    // right after.
                    val same = MessageDigest.isEqual(stored, plain)
                    stored.fill(0)
                    if (!same) throw VaultImmutableException("Block $index is already written with different bytes")
                    // Already safely here. Record it if the bitmap forgot — that is exactly the
                    // window a crash between raf.fd.sync() and saveMeta() leaves behind.
                    if (!info.written[index]) {
                        info.written.set(index)
                        dirty = true
                    }
                    continue
                }
                // The bitmap says this block was written, yet no record was found.
                if (info.written[index])
                    throw IllegalArgumentException("Block $index is recorded as written but missing")

                raf.seek(offset)
                raf.write(encrypt(info, index, plain))
                info.written.set(index)
                dirty = true
            }
            // The data is synced before saveMeta, so the bitmap never marks a block whose bytes
            // are not yet on disk. The reverse window is repaired by the existing-record branch
            // above.
            raf.fd.sync()
        }
        // Meta is rewritten only when the bitmap changed.
        if (dirty) saveMeta(dir, info)
    }

    @Synchronized
    fun readBlock(localId: String, index: Int): ByteArray {
        val info = files[localId] ?: throw IllegalArgumentException("Unknown vault file")
        require(index in 0 until info.blockCount && info.written[index]) {
            "Block $index is not written"
        }
        openRandomAccess(File(File(root, localId), DATA), "r").use { raf ->
            val record = readPhysical(raf, index.toLong() * BLOCK_RECORD, info.plainLength(index) + TAG_BYTES)
                ?: throw VaultDamagedException("Block $index is missing")
            return try {
                decrypt(info, index, record)
            } catch (e: GeneralSecurityException) {
                throw VaultDamagedException("Block $index does not authenticate")
            }
        }
    }

    /** Reads a plain byte range; spans blocks transparently. */
    @Synchronized
    fun read(localId: String, offset: Long, length: Int): ByteArray {
        val info = files[localId] ?: throw IllegalArgumentException("Unknown vault file")
        require(offset >= 0 && length >= 0) { "Invalid range" }
        // A range that starts at or past the end, or has zero length, returns an empty array.
        if (offset >= info.totalSize || length == 0) return ByteArray(0)
        val end = min(info.totalSize, offset + length)
        val out = ByteArrayOutputStream((end - offset).toInt())
        var at = offset
        while (at < end) {
            // For example, offset 5000 falls in block 1 at byte 904 within it. Any unwritten block
            // in the range makes readBlock throw.
            val index = (at / BLOCK).toInt()
            val block = readBlock(localId, index)
            val within = (at - index.toLong() * BLOCK).toInt()
            val take = min(block.size - within, (end - at).toInt())
            out.write(block, within, take)
            block.fill(0)
            at += take
        }
        return out.toByteArray()
    }

    /** SHA-256 over the decrypted content, streamed block by block. */
    @Synchronized
    fun sha256(localId: String): ByteArray {
        val info = files[localId] ?: throw IllegalArgumentException("Unknown vault file")
        require(info.complete) { "The file is incomplete" }
        val digest = MessageDigest.getInstance("SHA-256")
        for (index in 0 until info.blockCount) {
            val block = readBlock(localId, index)
            digest.update(block)
            block.fill(0)
        }
        return digest.digest()
    }

    @Synchronized
    fun delete(localId: String) {
        val info = files.remove(localId) ?: return
        info.key.fill(0)
        val dir = File(root, localId)
        // The meta file holds the per-file key. It is removed before the data, so the key is gone
        // even if the recursive delete stops partway.
        File(dir, META).delete()     // key material stops existing first
        dir.deleteRecursively()
    }

    @Synchronized
    fun deleteAll() = files.keys.toList().forEach(::delete)

    // --- internals --------------------------------------------------------

    /** Returns null when no record was ever written at this offset (a gap or end of file). */
    private fun readPhysical(raf: RandomAccessFile, offset: Long, length: Int): ByteArray? {
        val available = (raf.length() - offset).coerceAtMost(length.toLong()).toInt()
        if (available <= 0) return null
        raf.seek(offset)
        val buf = ByteArray(available)
        raf.readFully(buf)
        // A never-written record in a sparse data file reads back as zeros, so an all-zero buffer
        // counts as absent. A record shorter than requested is still returned; it then fails
        // authentication instead of being taken for a gap.
        if (buf.all { it == 0.toByte() }) return null
        return buf
    }

    /**
     * The AAD is 21 bytes: the 16 id bytes, the big-endian index, and a last-block flag. A record
     * therefore authenticates only in its own file, at its own index, with its own last-or-not
     * status.
     */
    private fun aad(info: Info, index: Int): ByteArray =
        info.localId.hexToBytes() + byteArrayOf(
            (index ushr 24).toByte(), (index ushr 16).toByte(),
            (index ushr 8).toByte(), index.toByte(),
            (if (index == info.blockCount - 1) 1 else 0).toByte()   // last-block flag is tamper-evident
        )

    private fun nonce(index: Int): ByteArray {
        val out = ByteArray(12)
        // The index is stored big-endian in bytes 8..11, and bytes 0..7 stay zero. Each index
        // gives a distinct nonce under the file's own key.
        for (i in 0 until 4) out[8 + i] = (index ushr (24 - i * 8)).toByte()
        return out
    }

    private fun encrypt(info: Info, index: Int, plain: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(info.key, "AES"), GCMParameterSpec(128, nonce(index)))
        c.updateAAD(aad(info, index))
        return c.doFinal(plain)
    }

    private fun decrypt(info: Info, index: Int, sealed: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(info.key, "AES"), GCMParameterSpec(128, nonce(index)))
        c.updateAAD(aad(info, index))
        return c.doFinal(sealed)
    }

    // --- meta.bin: the per-file key and the written-block bitmap ---------------------------

    private fun saveMeta(dir: File, info: Info) {
        val body = ByteArrayOutputStream().also { raw ->
            DataOutputStream(raw).apply {
                writeByte(1)
                write(info.localId.hexToBytes())
                write(info.key)
                writeLong(info.totalSize)
                writeUTF(info.owner)
                val bits = ChunkBitmap.encode(info.written, info.blockCount)
                writeInt(bits.size)
                write(bits)
            }
        }.toByteArray()
        WipeGuard.guardedWrite("file vault") { atomicWrite(File(dir, META), cipher.seal(body)) }
    }

    private fun loadMeta(dir: File): Info {
        val plain = cipher.open(File(dir, META).readBytes())
        val input = DataInputStream(plain.inputStream())
        // This version byte must match the one saveMeta writes.
        require(input.readUnsignedByte() == 1) { "Unsupported vault meta" }
        val localId = ByteArray(16).also(input::readFully).sfHex()
        val key = ByteArray(32).also(input::readFully)
        val totalSize = input.readLong()
        require(totalSize in 1..MAX_FILE_SIZE) { "Invalid vault size" }
        val owner = input.readUTF()
        val bitmapLen = input.readInt()
        // The bitmap takes one bit per block, rounded up to whole bytes. For example, 3 blocks
        // need 1 byte, and the 15625-block maximum needs 1954 bytes.
        require(bitmapLen == (blocksFor(totalSize) + 7) / 8) { "Invalid vault bitmap" }
        val bitmap = ByteArray(bitmapLen).also(input::readFully)
        return Info(localId, owner, totalSize, key, ChunkBitmap.decode(bitmap, blocksFor(totalSize)))
    }

    companion object {
        const val BLOCK = 4096
        const val TAG_BYTES = 16
        private const val DATA = "data.bin"
        private const val META = "meta.bin"
        /**
         * The limit is 15625 full blocks, which keeps block indices and bitmap sizes small Ints.
         */
        private const val MAX_FILE_SIZE = 64_000_000L

        /** On-disk size of one full block record: ciphertext plus tag. */
        private const val BLOCK_RECORD = (BLOCK + TAG_BYTES).toLong()

        /**
         * This is ceiling division. For example, 10000 bytes need 3 blocks, and the last holds
         * 1808 bytes.
         */
        fun blocksFor(totalSize: Long): Int = ((totalSize + BLOCK - 1) / BLOCK).toInt()
    }
}
