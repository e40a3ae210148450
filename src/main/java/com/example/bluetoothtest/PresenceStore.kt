package com.example.bluetoothtest

import java.io.File
import java.io.IOException
import javax.crypto.AEADBadTagException

/**
 * Durable presence state, sealed at rest.
 *
 * An unreadable file is reported as [Loaded.Unreadable]; a corrupt one stays latched until
 * [reset], and saving is refused while latched.
 */
class PresenceStore(
    private val file: File,
    private val cipher: AtRestCipher,
) {
    sealed class Loaded {
        object Missing : Loaded()
        /** [migrated]: the day-key window was derived from a legacy single key. */
        class Ok(val state: PresenceState, val migrated: Boolean = false) : Loaded()
        class Unreadable(val cause: StoreUnreadableCause) : Loaded()
    }

    private var latched: StoreUnreadableCause? = null

    @Synchronized
    fun load(migrationEpoch: () -> Long): Loaded {
        // Once latched, this returns without touching the file until reset.
        latched?.let { return Loaded.Unreadable(it) }
        if (!file.exists()) return Loaded.Missing
        val sealed = try {
            file.readBytes()
        } catch (exception: IOException) {
            // I/O errors are reported but not latched, so a later load retries.
            return Loaded.Unreadable(StoreUnreadableCause.IO_ERROR)
        }
        val plain = try {
            // Catch order matters here. Only a bad tag or malformed sealed data latches. Any other
            // exception is treated as a keystore failure.
            cipher.open(sealed)
        } catch (exception: AEADBadTagException) {
            return corrupt()
        } catch (exception: IllegalArgumentException) {
            // Structurally impossible sealed data → treated as corrupt.
            return corrupt()
        } catch (keystoreTransient: Exception) {
            // Keystore failure may be transient; it is not latched.
            return Loaded.Unreadable(StoreUnreadableCause.KEYSTORE_ERROR)
        }
        // Any decode failure, including PresenceState's require checks, latches the store as
        // corrupt.
        return try {
            val decoded = PresenceStateCodec.decode(plain, migrationEpoch)
            Loaded.Ok(decoded.state, decoded.migrated)
        } catch (exception: Exception) {
            corrupt()
        }
    }

    private fun corrupt(): Loaded {
        latched = StoreUnreadableCause.CORRUPT_FILE
        return Loaded.Unreadable(StoreUnreadableCause.CORRUPT_FILE)
    }

    /**
     * Seals and writes the state under the wipe guard. Returns false when the store is latched or
     * the write fails.
     */
    @Synchronized
    fun save(state: PresenceState): Boolean {
        // Refusing to save while latched leaves the corrupt file in place until reset.
        if (latched != null) return false
        return try {
            file.parentFile?.mkdirs()
            WipeGuard.guardedWrite("presence") {
                atomicWrite(file, cipher.seal(PresenceStateCodec.encode(state)))
            }
            true
        } catch (exception: Exception) {
            false
        }
    }

    /** Deletes the file and clears the latch. */
    @Synchronized
    fun reset(): Boolean {
        // A missing file counts as deleted. The latch clears only when no file remains.
        val deleted = !file.exists() || file.delete()
        if (deleted) latched = null
        return deleted
    }
}
