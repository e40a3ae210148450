package com.example.bluetoothtest

import java.io.File
import java.io.IOException
import javax.crypto.AEADBadTagException

/**
 * Atomic encrypted text file for non-record sealed state. Optionally migrates
 * a legacy plaintext file on first access.
 */
class SealedTextFile(
    private val file: File,
    private val cipher: () -> AtRestCipher,
    private val legacyPlain: File? = null
) {
    /**
     * Holds legacy text only when its sealed write failed. A successful write or delete clears it.
     */
    private var migratedText: String? = null

    @Synchronized
    @Throws(SealedTextUnavailable::class)
    fun read(): String? {
        // Runs before every read so a leftover plaintext file is folded in first.
        migrate()
        if (!file.isFile) return migratedText
        val sealed = try {
            file.readBytes()
        } catch (error: IOException) {
            throw SealedTextUnavailable(error)
        }
        val plain = try {
            cipher().open(sealed)
        } catch (_: AEADBadTagException) {
            // A tag mismatch reads as missing and falls back to any migrated text.
            return migratedText
        } catch (_: IllegalArgumentException) {
            // A malformed envelope reads as missing, not as a crash.
            return migratedText
        } catch (error: Exception) {
            // Other failures surface as SealedTextUnavailable, so callers can tell "cannot open
            // now" from "absent".
            throw SealedTextUnavailable(error)
        }
        return String(plain, Charsets.UTF_8)
    }

    @Synchronized
    fun write(text: String) {
        WipeGuard.guardedWrite("sealed memory ${file.name}") {
            val sealed = cipher().seal(text.toByteArray(Charsets.UTF_8))
            atomicWrite(file, sealed)
        }
        // Reached only when the write returned; if it threw, migrated text stays.
        migratedText = null
    }

    @Synchronized
    fun delete() {
        migratedText = null
        // Each removal runs on its own, so one failure does not stop the rest.
        runCatching { file.delete() }
        runCatching { File(file.parentFile, "${file.name}.tmp").delete() }
        runCatching { legacyPlain?.delete() }
        runCatching {
            legacyPlain?.let { File(it.parentFile, "${it.name}.tmp") }?.delete()
        }
    }

    @Synchronized
    fun migrate() {
        val plain = legacyPlain ?: return
        if (!plain.isFile) return
        val text = runCatching { plain.readText() }.getOrNull()
        // An existing sealed file wins, and the legacy text is then discarded.
        if (text != null && !file.isFile) {
            val written = runCatching { write(text) }
            // If the sealed write fails, keep the text in memory so reads
            // still return it; the plaintext file is removed either way.
            if (written.isFailure) migratedText = text
        }
        // The plaintext is removed even when it could not be read or was superseded.
        runCatching { plain.delete() }
        runCatching { File(plain.parentFile, "${plain.name}.tmp") }.getOrNull()?.let {
            runCatching { it.delete() }
        }
    }
}
