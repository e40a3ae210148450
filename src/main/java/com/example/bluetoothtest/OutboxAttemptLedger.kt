/*
 * Stores each record's attempt count and carried flag in one Properties table under keys
 * "<id>.attempts" and "<id>.carried". The table is read once at construction and written back
 * whole after every change. All public methods lock the instance, so reads, updates and saves see
 * one consistent table.
 */
package com.example.bluetoothtest

import java.io.File
import java.util.Properties

/**
 * Persisted per-record attempt counts and carried flags for the outbox. Without a file
 * or cipher it is kept in memory only.
 */
class OutboxAttemptLedger(
    private val file: File?,
    private val cipher: AtRestCipher?,
) {
    private val properties: Properties =
        if (file != null && cipher != null) {
            // A file that cannot be read or unsealed starts the ledger empty rather than failing
            // construction.
            runCatching { readSealedProperties(file!!, cipher!!) }.getOrElse { Properties() }
        } else {
            Properties()
        }

    @Synchronized
    fun attempts(idHex: String): Int =
        properties.getProperty("$idHex.attempts")?.toIntOrNull() ?: 0

    @Synchronized
    fun carried(idHex: String): Boolean = properties.getProperty("$idHex.carried") == "1"

    @Synchronized
    fun recordAttempt(ids: Collection<String>): Map<String, Int> {
        if (ids.isEmpty()) return emptyMap()
        val updated = buildMap {
            for (id in ids) {
                // Duplicate ids each add one, so ["a","a"] starting from zero stores 2 and returns
                // a=2.
                val next = attempts(id) + 1
                properties.setProperty("$id.attempts", next.toString())
                put(id, next)
            }
        }
        save()
        return updated
    }

    @Synchronized
    fun markCarried(idHex: String) {
        properties.setProperty("$idHex.carried", "1")
        save()
    }

    /** Drops entries whose record id is not in [liveIds]. */
    @Synchronized
    fun retain(liveIds: Set<String>) {
        // The id is the text before the first dot, so "ab.attempts" belongs to "ab".
        val stale = properties.stringPropertyNames()
            .filterNot { it.substringBefore('.') in liveIds }
        if (stale.isEmpty()) return
        stale.forEach(properties::remove)
        save()
    }

    private fun save() {
        val target = file ?: return
        val sealer = cipher ?: return
        writeSealedProperties(target, sealer, properties)
    }
}
