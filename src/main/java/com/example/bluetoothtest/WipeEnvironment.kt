package com.example.bluetoothtest

import java.io.File
import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

/**
 * Side-effect seam for the emergency wipe. Everything here touches real Android or disk state
 * (preferences, filesystem, keystore, notifications, process state), so tests can substitute a
 * recording fake.
 */
interface WipeEnvironment {
    /** Cancel every app notification. */
    fun cancelNotifications()

    /** Write the pending-wipe marker before anything destructive runs. */
    @Throws(IOException::class)
    fun writePendingMarker()

    /**
     * Removes the pending-wipe marker; unlike writePendingMarker it declares no checked exception.
     */
    fun clearPendingMarker()
    /** Names of every SharedPreferences file the app has created. */
    fun preferenceNames(): Collection<String>
    fun clearPreferences(name: String)

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun deleteKeystoreAlias(alias: String)

    /**
     * Listing aliases can fail with the same checked exceptions as deleting one.
     */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun keystoreAliases(): Collection<String>

    fun storageRoots(): List<File>

    /** Files that must survive the wipe. */
    fun preservedFiles(): Set<File>

    /**
     * Run the [WipeSessionTerminator]s within an overall [timeoutMs] budget and report how the
     * pass went.
     */
    @Throws(InterruptedException::class)
    fun runTerminators(terminators: List<WipeSessionTerminator>, timeoutMs: Long): TerminatorOutcome

    /** Monotonic milliseconds derived from nanoTime. */
    fun nowMs(): Long = System.nanoTime() / 1_000_000

    /**
     * Boundedly wait for background writers that passed a [WipeGuard.check] before the wipe began
     * to finish. Returns whether the drain completed; the default does nothing and reports success.
     */
    fun drainBackgroundWriters(timeoutMs: Long): Boolean = true

    /** Reset the in-memory state of the running process. */
    fun resetInMemoryState()
}
