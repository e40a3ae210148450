package com.example.bluetoothtest

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.Executors

/**
 * Process-wide pin store and the background thread that writes to it.
 */
object Bmh3Android {
    @Volatile private var pins: Bmh3Pins? = null

    /**
     * Bumped by a wipe; work queued under an older generation, or while `WipeGuard` is active,
     * is skipped.
     */
    @Volatile private var wipeGeneration = 0
    /**
     * One thread runs pin tasks in the order queued; as a daemon it does not keep the process
     * alive.
     */
    private val pinWriter = Executors.newSingleThreadExecutor { task ->
        Thread(task, "Bmh3PinWriter").apply { isDaemon = true }
    }

    /**
     * Opens the sealed pin store on first use and caches it.
     */
    fun pins(context: Context): Bmh3Pins {
        pins?.let { return it }
        // Checked again under the lock so concurrent first calls open only one store.
        synchronized(this) {
            pins?.let { return it }
            val appContext = context.applicationContext
            val noBackup = appContext.noBackupFilesDir
            val sealed = SealedTextFile(
                File(noBackup, "hidden-identity-pins.bin"),
                { IdentityVerification.atRestCipher() },
                legacyPlain = File(noBackup, "hidden-identity-pins.txt")
            )
            // A failed write is ignored.
            val store = Bmh3Pins(object : Bmh3Pins.Storage {
                override fun read(): String? = sealed.read()
                override fun write(value: String) {
                    runCatching { sealed.write(value) }
                }
            })
            pins = store
            return store
        }
    }

    /**
     * Pins a copy of [prefix] on the background writer; any failure is ignored.
     */
    fun pinLater(context: Context, prefix: ByteArray) {
        // Copied so later changes to the caller's array do not alter what gets pinned.
        val copy = prefix.copyOf()
        val store = pins(context)
        // Read before queuing, so a wipe between now and the task's run makes the task skip.
        val generation = wipeGeneration
        pinWriter.execute {
            if (generation != wipeGeneration || WipeGuard.active) return@execute
            runCatching { store.pin(copy) }
        }
    }

    /**
     * Warms up the pin store on the background writer; any failure is ignored.
     */
    fun migrateLegacyPins(context: Context) {
        val store = pins(context)
        val generation = wipeGeneration
        pinWriter.execute {
            if (generation != wipeGeneration || WipeGuard.active) return@execute
            runCatching { store.warmUp() }
        }
    }

    /** Drops the cached store and invalidates queued pin work. */
    internal fun clearForWipe() {
        // Under the same lock as the store opening, so the next pins call after a wipe opens a
        // fresh store.
        synchronized(this) {
            wipeGeneration++
            pins = null
        }
    }

    fun log(line: String) {
        Log.i("BluetoothVideo", (if (BuildConfig.DEBUG) "BENCHMARK " else "") + line)
    }
}
