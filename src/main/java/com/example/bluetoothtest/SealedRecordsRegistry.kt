package com.example.bluetoothtest

import java.io.File

/**
 * One open [SealedRecords] per file for the process, so every opener of a family shares
 * the same in-memory view.
 */
object SealedRecordsRegistry {

    /**
     * Keyed by absolute path and accessed only under this object's lock.
     */
    private val open = HashMap<String, SealedRecords>()

    /**
     * Returns the registered instance for [file], or opens a new one. When [canOpen]
     * is false, the fresh instance is closed and returned without being registered
     * or started.
     */
    @Synchronized
    fun open(
        file: File,
        maxEntries: Int?,
        maxAgeMs: Long?,
        legacy: () -> LegacyPlain?,
        canOpen: () -> Boolean = { !WipeGuard.active },
    ): SealedRecords {
        val key = file.absolutePath
        // The first opener's limits and legacy source win; later arguments are ignored for a
        // registered file.
        open[key]?.let { return it }
        val sealedFile = SealedTextFile(file, { SealedRecords.cipher() })
        val plain = legacy()
        val records = SealedRecords(sealedFile, maxEntries, maxAgeMs, plain, label = file.name)
        // A refused instance is returned closed and unregistered, so a later call tries again.
        if (!canOpen()) {
            records.close()
            return records
        }
        open[key] = records
        records.start()
        return records
    }

    /** Close and drop every open instance for a wipe. */
    @Synchronized
    fun clearForWipe() {
        // Closed under the lock, so no open can register an instance while this runs.
        open.values.forEach { it.close() }
        open.clear()
    }

    internal fun resetForTest() = clearForWipe()

    @Synchronized
    internal fun openedForTest(file: File) = open[file.absolutePath]
}
