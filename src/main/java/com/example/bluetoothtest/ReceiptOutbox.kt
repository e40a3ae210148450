/*
 * Keeps owed receipts in a Properties map keyed peer|status|bundle hex, with the queue time in ms
 * as the value. queue and remove rewrite the whole sealed file after each change, and every method
 * is synchronized on the instance so the map and file change together.
 */
package com.example.bluetoothtest

import java.io.File
import java.util.Properties

/**
 * Receipts owed to peers, kept in a sealed properties file so they survive disconnects.
 *
 * One entry per (peer, status, bundle): queuing the same receipt again is a no-op.
 */
class ReceiptOutbox(private val file: File, private val cipher: AtRestCipher) {
    class Pending(val peer: String, val status: ReceiptStatus, val bundleIdHex: String, val queuedMs: Long)

    private val properties = readSealedProperties(file, cipher)

    @Synchronized fun queue(peer: String, status: ReceiptStatus, bundleIdHex: String, nowMs: Long): Boolean {
        /**
         * A repeat returns false and keeps the first queue time.
         */
        val key = "$peer|${status.wireValue}|$bundleIdHex"
        if (properties.containsKey(key)) return false
        properties.setProperty(key, nowMs.toString())
        writeSealedProperties(file, cipher, properties)
        return true
    }

    @Synchronized fun pending(peer: String? = null): List<Pending> =
        properties.stringPropertyNames()
            .mapNotNull { key ->
                val parts = key.split('|')
                // Keys that do not split into exactly three parts are skipped.
                if (parts.size != 3) return@mapNotNull null
                if (peer != null && parts[0] != peer) return@mapNotNull null
                Pending(parts[0], ReceiptStatus.fromWire(parts[1].toInt()), parts[2], properties.getProperty(key).toLong())
            }
            .sortedBy { it.queuedMs }

    @Synchronized fun remove(items: Collection<Pending>) {
        // An empty collection skips the file rewrite.
        if (items.isEmpty()) return
        items.forEach { properties.remove("${it.peer}|${it.status.wireValue}|${it.bundleIdHex}") }
        writeSealedProperties(file, cipher, properties)
    }

    @Synchronized fun size(): Int = properties.size
}
