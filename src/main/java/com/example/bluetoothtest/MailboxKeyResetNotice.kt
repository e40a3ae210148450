package com.example.bluetoothtest

import java.io.File

/**
 * A pending notice that the mailboxes were reset, kept in a file so that it
 * survives process death.
 */
object MailboxKeyResetNotice {
    private const val FILE = "mailbox.reset"

    fun record(dir: File, nowMs: Long) {
        atomicWrite(File(dir, FILE), nowMs.toString().toByteArray(Charsets.UTF_8))
    }

    fun pendingSinceMs(dir: File): Long? {
        val file = File(dir, FILE)
        if (!file.exists()) return null
        // An unreadable or unparsable file still counts as pending and reports 0, not null.
        return runCatching { file.readText().trim().toLong() }.getOrDefault(0L)
    }

    fun dismiss(dir: File) {
        // If the file is already gone, this just does nothing.
        File(dir, FILE).delete()
    }
}
