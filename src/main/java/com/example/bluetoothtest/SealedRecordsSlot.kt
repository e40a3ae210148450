package com.example.bluetoothtest

import android.content.Context
import java.io.File

/**
 * Opens the [SealedRecords] for one sealed record family through [SealedRecordsRegistry],
 * resolving its file lazily from the caller's Context.
 */
class SealedRecordsSlot(
    private val fileName: String,
    private val maxEntries: Int?,
    private val maxAgeMs: Long? = null,
    private val legacy: ((Context) -> LegacyPlain?)? = null,
) {
    /** Cached together with the application Context that resolved it; re-derived
     *  whenever the caller presents a different Context. */
    @Volatile
    private var resolved: Pair<Context, File>? = null

    fun get(context: Context): SealedRecords {
        val app = context.applicationContext
        // Compared by identity; a different application Context resolves the file again.
        val dir = resolved?.takeIf { it.first === app }?.second
            ?: File(app.noBackupFilesDir, fileName).also { resolved = app to it }
        // The legacy source runs with the application Context, and only when no instance is
        // registered yet.
        return SealedRecordsRegistry.open(dir, maxEntries, maxAgeMs, { legacy?.invoke(app) }, {
            // Refuse to open while a wipe is active or pending; a failed pending
            // check counts as pending.
            if (WipeGuard.active) false else try {
                !EmergencyWipe.isPending(app)
            } catch (_: Throwable) {
                false
            }
        })
    }
}
