package com.example.bluetoothtest

import java.io.File
import java.util.Properties

/**
 * Ledger of `sender:messageId` keys already seen, each mapped to the epoch hour until which it is kept.
 * The ledger is stored sealed with [cipher] and holds at most [maxEntries] entries.
 */
internal class SeenMessageIds(
    private val file: File,
    private val cipher: AtRestCipher,
    private val maxEntries: Int,
) {
    /**
     * The ledger is read once here; every later lookup works on this in-memory copy.
     */
    private val properties = readSealedProperties(file, cipher)

    @Synchronized
    fun contains(sender: String, messageIdHex: String): Boolean =
        properties.containsKey("$sender:$messageIdHex")

    @Synchronized
    fun size(): Int = properties.size

    /** Records the id until [untilHour]; returns false when the ledger is full and the id is new. */
    @Synchronized
    fun add(sender: String, messageIdHex: String, untilHour: Int): Boolean {
        val key = "$sender:$messageIdHex"
        // A key already present has its expiry rewritten even when the ledger is full; only a new
        // key is refused.
        when {
            properties.containsKey(key) -> Unit
            properties.size >= maxEntries -> return false
        }
        properties.setProperty(key, untilHour.toString())
        // Every accepted add rewrites the whole sealed file.
        writeSealedProperties(file, cipher, properties)
        return true
    }

    /** Drops ids whose expiry hour is at or before [nowHour]. */
    @Synchronized
    fun sweep(nowHour: Int) {
        // The stale keys are collected into a list first, so nothing is removed while the map is
        // being walked.
        val stale = properties.stringPropertyNames().filter {
            // A corrupt expiry is swept like an expired one.
            (properties.getProperty(it).toIntOrNull() ?: 0) <= nowHour
        }
        // With nothing stale, the file is not rewritten.
        if (stale.isEmpty()) return
        stale.forEach(properties::remove)
        writeSealedProperties(file, cipher, properties)
    }

}
