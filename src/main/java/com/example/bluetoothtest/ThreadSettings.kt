package com.example.bluetoothtest

import java.io.File
import java.util.Properties
import javax.crypto.AEADBadTagException

/**
 * A small persistent store for per-conversation settings — the
 * disappearing-message timer and the read-receipt preference — kept in a
 * file sealed with [cipher].
 */
class ThreadSettings(
    private val file: File,
    private val cipher: AtRestCipher,
) {
    // Set when an existing file could not be read now (not a bad tag or a malformed file, which
    // read as empty), so it is never overwritten with partial settings.
    private var loadFailed = false

    // Falls back to empty settings when the file can't be read.
    private val properties = try {
        // Read once at construction, so later changes to the file are not picked up.
        readSealedProperties(file, cipher)
    } catch (error: Throwable) {
        loadFailed = file.exists() && error !is AEADBadTagException && error !is IllegalArgumentException
        Properties()
    }

    /** Disappearing-message duration for [peer] in seconds; 0 = off. */
    @Synchronized
    fun disappearSeconds(peer: String): Int {
        // A missing, non-numeric or negative value reads as 0, so "-5" and "abc" both mean off.
        return properties.getProperty("timer.$peer")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    }

    /** Sets the disappearing-message duration for [peer] in seconds; <= 0 disables it. */
    @Synchronized
    fun setDisappearSeconds(peer: String, seconds: Int) {
        if (seconds <= 0) properties.remove("timer.$peer")
        else properties.setProperty("timer.$peer", seconds.toString())
        save()
    }

    /** Read-receipt preference for [peer]: true = on, false = off, null = not set. */
    @Synchronized
    fun readReceipts(peer: String): Boolean? =
        when (properties.getProperty("receipts.$peer")) {
            "1" -> true
            "0" -> false
            else -> null
        }

    /** Sets the read-receipt preference for [peer]; null clears it. */
    @Synchronized
    fun setReadReceipts(peer: String, value: Boolean?) {
        // Null removes the key, so readReceipts returns null again.
        if (value == null) properties.remove("receipts.$peer")
        else properties.setProperty("receipts.$peer", if (value) "1" else "0")
        save()
    }

    /** Drops the per-conversation settings for [peer]. */
    @Synchronized
    fun forget(peer: String) {
        properties.remove("timer.$peer")
        properties.remove("receipts.$peer")
        save()
    }

    /**
     * Called only from synchronized methods, so each write happens under this object's lock.
     */
    private fun save() {
        if (loadFailed) return
        writeSealedProperties(file, cipher, properties)
    }
}
