package com.example.bluetoothtest

import android.content.Context
import android.util.Log

/**
 * Holds the active confusables table, loading the bundled full UTS #39 data table from
 * `assets/uts39/confusables_ma.txt`. If that asset is missing or cannot be parsed, [install] keeps
 * the small built-in [ConfusableTable.MINIMAL] seed table instead so cross-script comparison still
 * works.
 */
object Confusables {
    const val ASSET = "uts39/confusables_ma.txt"

    /**
     * Volatile so threads reading the table see the swapped-in table once install replaces it.
     */
    @Volatile var table: ConfusableTable = ConfusableTable.MINIMAL
        private set

    /** Load the full table from assets if available; otherwise keep [ConfusableTable.MINIMAL]. Idempotent. */
    fun install(context: Context) {
        // Identity check: once a loaded table replaces MINIMAL, later calls return without
        // reopening the asset.
        if (table !== ConfusableTable.MINIMAL) return
        // A missing or unreadable asset is logged; a table of 1000 entries or fewer is dropped
        // silently.
        runCatching {
            context.assets.open(ASSET).use { stream -> ConfusableTable.parse(stream) }
        }.onFailure { Log.w("BluetoothVideo", "Confusables asset not loaded; using the minimal table", it) }
            .onSuccess { loaded -> if (loaded.size > 1000) table = loaded }
    }

    internal fun installForTest(replacement: ConfusableTable) {
        table = replacement
    }
}
