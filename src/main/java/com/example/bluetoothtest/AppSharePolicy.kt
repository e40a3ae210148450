package com.example.bluetoothtest

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/**
 * Pure policy behind "share this app by Bluetooth": whether the installed copy may
 * be shared, how the shared file is named, and how the copy is verified and cleaned
 * up afterwards.
 *
 * A copy is refused when the installed package is unreadable, was installed as
 * split packages, has no readable signer, or (outside debug builds) is signed with
 * the Android debug certificate.
 *
 * Deliberately `android.*`-free so every branch is testable off-device.
 */
object AppSharePolicy {
    /**
     * 65,536 bytes (1024 * 8 * 8), the chunk size used for both hashing and copying.
     */
    const val MIME_APK = "application/vnd.android.package-archive"
    const val MIME_ZIP = "application/zip"
    private const val BUFFER_BYTES = 1024 * 8 * 8

    const val FILE_PREFIX = "BluetoothVideo"
    const val AUTHORITY_SUFFIX = ".appshare"
    const val CACHE_SUBDIR = "app-share"

    /** How long a prepared share copy may stay in the cache. */
    const val COPY_TTL_MS = 30 * 60 * 1000L

    /**
     * SHA-256 (uppercase colon-hex) of the published release signing certificate,
     * in the same format [fingerprint] produces.
     */
    const val PUBLISHED_RELEASE_CERT_SHA256 =
        "2E:EF:C0:5A:44:45:22:52:9D:9F:75:D7:EB:CE:FD:08:" +
            "86:47:07:F2:1A:79:04:1D:B5:1E:BF:F8:36:49:E2:13"

    /**
     * True when [certSha256] (uppercase colon-hex SHA-256 fingerprints, same format
     * [fingerprint] produces) holds exactly one value and it is the published
     * release fingerprint, compared case-insensitively.
     */
    fun matchesPublishedReleaseKey(certSha256: List<String>): Boolean =
        certSha256.size == 1 &&
            certSha256[0].equals(PUBLISHED_RELEASE_CERT_SHA256, ignoreCase = true)

    // Refusal messages shown to the user; only the split message takes a count.
    fun refuseSplit(splitCount: Int): String =
        "This copy was installed as ${splitCount + 1} separate packages (for example " +
            "from an app store). Sharing one of them would not install on another phone. " +
            "Install the single-file release to share it."

    const val REFUSE_DEBUG_SIGNED =
        "This release copy is signed with the Android debug key, which anyone can " +
            "use, so the other phone could not tell it from a tampered copy. Install " +
            "a release signed with the project key to share it."
    const val REFUSE_NO_SIGNER =
        "The installed app package has no readable signature, so it cannot be shared."
    const val REFUSE_UNREADABLE =
        "This phone could not read the installed app package, so it cannot be shared."

    /** The refusal to show, or null when the share may proceed. Checked in order:
     *  readability, then split-installed, then signer presence, then the debug-key
     *  tell — this last unless the app itself is a debug build. */
    fun refusal(
        apkReadable: Boolean,
        splitCount: Int,
        debugBuild: Boolean,
        signerSubjects: List<String>,
    ): String? = when {
        !apkReadable -> REFUSE_UNREADABLE
        // The count is packages beyond the base one, so the message adds one: 2 splits read as 3
        // packages.
        splitCount > 0 -> refuseSplit(splitCount)
        signerSubjects.isEmpty() -> REFUSE_NO_SIGNER
        // Debug builds may share debug-signed copies; otherwise one debug signer among several is
        // enough to refuse.
        !debugBuild && signerSubjects.any(::isAndroidDebugCertificate) ->
            REFUSE_DEBUG_SIGNED
        else -> null
    }

    /** True when the signing-cert subject DN has "CN=Android Debug", i.e. the copy
     *  was signed with the Android debug key. Pure over the subject DN string
     *  (`android.*`-free), so it's unit-testable. */
    fun isAndroidDebugCertificate(subjectDn: String): Boolean =
        subjectDn.split(',').any { part ->
            val eq = part.trim().split('=', limit = 2)
            // limit = 2 keeps an '=' inside the value intact; parts without '=' never match.
            eq.size == 2 &&
                eq[0].trim().equals("CN", ignoreCase = true) &&
                eq[1].trim().equals("Android Debug", ignoreCase = true)
        }

    /** Uppercase colon-separated hex of a signing-cert SHA-256. */
    fun fingerprint(bytes: ByteArray): String =
        bytes.joinToString(":") { "%02X".format(it.toInt() and 0xff) }

    fun shareFileName(
        versionName: String,
        versionCode: Long,
        format: AppShareFormat = AppShareFormat.APK,
    ): String {
        // Blank becomes "unknown", anything outside letters, digits, '.', '_' and '-' becomes '_',
        // then at most 40 chars. Example: "1.2 beta" with code 7 gives BluetoothVideo-1.2_beta-7
        // plus the format's extension.
        val cleanVersion = versionName
            .ifBlank { "unknown" }
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .take(40)
        return "$FILE_PREFIX-$cleanVersion-$versionCode${format.extension}"
    }

    /**
     * Expired at exactly the TTL; a modification time ahead of nowMs gives a negative age and
     * never expires.
     */
    fun expired(lastModifiedMs: Long, nowMs: Long, ttlMs: Long): Boolean =
        nowMs - lastModifiedMs >= ttlMs

    /** Streams [input] to its end (without closing it), returning the lowercase-hex SHA-256. */
    fun sha256(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(BUFFER_BYTES)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
        }
        return hex(digest.digest())
    }

    /**
     * Copies [source] into [target] (closing the target) and verifies the copy against
     * [expectedSha256]. Any failure, including a mismatch, deletes the file and throws.
     * Returns the verified digest.
     */
    @Throws(IOException::class)
    fun copyVerified(source: InputStream, target: File, expectedSha256: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            // use closes the output even when reading or writing throws, before the file is
            // checked or deleted.
            target.outputStream().use { out -> copyHashing(source, out, digest) }
            val hash = hex(digest.digest())
            // Case-insensitive because hex() emits lowercase, so an uppercase expected value still
            // matches.
            if (!hash.equals(expectedSha256, ignoreCase = true)) {
                throw IOException("The copied package does not match the installed one ($hash != $expectedSha256)")
            }
            return hash
        } catch (error: Throwable) {
            // Never leave a partial or mismatched copy behind.
            target.delete()
            // Rethrows the original error, not only IOException, after the delete.
            throw error
        }
    }

    /** Deletes share-cache files older than [ttlMs]; returns how many were removed. */
    fun cleanup(dir: File, nowMs: Long, ttlMs: Long): Int =
        dir.listFiles()
            ?.count { it.isFile && expired(it.lastModified(), nowMs, ttlMs) && it.delete() }
            ?: 0

    /**
     * One pass: the digest sees exactly the bytes written, so the check covers what reached the
     * file.
     */
    private fun copyHashing(source: InputStream, out: OutputStream, digest: MessageDigest) {
        val buf = ByteArray(BUFFER_BYTES)
        while (true) {
            val n = source.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
            out.write(buf, 0, n)
        }
    }

    /**
     * Lowercase with no separators, the form sha256 and copyVerified return, unlike fingerprint().
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
