package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * Whole-file at-rest handling for the store-forward stores: [readSealedProperties] opens and
 * [writeSealedProperties] seals one sealed properties file.
 */
internal fun readSealedProperties(file: File, cipher: AtRestCipher): Properties {
    // A missing or empty file reads as an empty store, not as an error.
    if (!file.exists()) return Properties()
    val raw = file.readBytes()
    if (raw.isEmpty()) return Properties()
    // A store written before sealing was enabled is plaintext properties, starting with a
    // comment line ('#'). If the cipher cannot open such a file it is read as plaintext instead.
    // A legacy file is never migrated in place; the next save seals it.
    val plain =
        try {
            cipher.open(raw)
        } catch (failure: Exception) {
            // Only a file whose first byte is '#' falls back to plaintext; any other open failure
            // propagates, so unreadable sealed data is never parsed as properties.
            if (raw.isEmpty() || raw[0] != '#'.code.toByte()) throw failure
            raw
        }
    return Properties().apply { load(ByteArrayInputStream(plain)) }
}

/** [readSealedProperties]'s counterpart: serialise then seal, atomically. */
internal fun writeSealedProperties(file: File, cipher: AtRestCipher, properties: Properties) {
    // Properties.store always begins with a '#' date line, which is the marker the plaintext
    // fallback looks for.
    val bytes = ByteArrayOutputStream().also { properties.store(it, null) }.toByteArray()
    // Sealing happens inside the guarded write, before anything reaches disk.
    WipeGuard.guardedWrite("sealed ${file.name}") { atomicWrite(file, cipher.seal(bytes)) }
}

/** Plain, unsealed properties; empty when the file does not exist. */
internal fun readProperties(file: File): Properties =
    Properties().apply {
        if (file.exists()) {
            FileInputStream(file).use { load(it) }
        }
    }

/** [readProperties]'s counterpart, same atomic-write discipline. */
internal fun writeProperties(file: File, properties: Properties) {
    val bytes = ByteArrayOutputStream().also { properties.store(it, null) }.toByteArray()
    atomicWrite(file, bytes)
}

internal fun atomicWrite(file: File, bytes: ByteArray) {
    file.parentFile?.mkdirs()
    // The temp file sits beside the target, so the move is a rename within one directory, as
    // ATOMIC_MOVE needs.
    val temp = File(file.parentFile, "${file.name}.tmp")
    temp.outputStream().use {
        it.write(bytes)
        // Synced before the move, so the target is either the old file or the complete new one.
        it.fd.sync()
    }
    // The move can fail transiently while another handle on the target is still open, so it is
    // retried briefly before giving up.
    var attempt = 0
    while (true) {
        try {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            return
        } catch (failure: IOException) {
            if (++attempt >= HOST_LOCK_RETRIES) throw failure
            try {
                Thread.sleep(HOST_LOCK_RETRY_MS)
            } catch (ignored: InterruptedException) {
                // The interrupt flag is restored and the move failure is thrown instead of the
                // interruption.
                Thread.currentThread().interrupt()
                throw failure
            }
        }
    }
}

/**
 * Open [file] as a [RandomAccessFile], retrying briefly while an existing file is reported as
 * held by another process. Every other open failure throws immediately.
 */
internal fun openRandomAccess(file: File, mode: String): RandomAccessFile {
    var attempt = 0
    while (true) {
        try {
            return RandomAccessFile(file, mode)
        } catch (failure: FileNotFoundException) {
            // Only the "another process" failure on an existing file is transient; anything else re-throws.
            val transient = file.exists() && failure.message?.contains("another process") == true
            if (!transient || ++attempt >= HOST_LOCK_RETRIES) throw failure
            try {
                Thread.sleep(HOST_LOCK_RETRY_MS)
            } catch (ignored: InterruptedException) {
                Thread.currentThread().interrupt()
                throw failure
            }
        }
    }
}

/**
 * At most 99 sleeps of 10 ms, about one second, before the last failure is thrown.
 */
private const val HOST_LOCK_RETRIES = 100

private const val HOST_LOCK_RETRY_MS = 10L
