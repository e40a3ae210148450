/*
 * Tracks one clean-shutdown request and reports which radio resources are still open afterwards.
 * begin stores the request flag, a cleaned nonce and a start time. awaitAndLog then polls residue
 * on the handler every POLL_MS until every count is zero or SETTLE_MS has passed since begin, logs
 * one line and clears the flag. Call begin first: with the start time still 0, elapsed equals the
 * whole uptime, so the first poll would log at once.
 */
package com.example.bluetoothtest

import android.os.Handler
import android.os.SystemClock
import android.util.Log

object CleanShutdown {
    const val ACTION = "com.example.bluetoothtest.debug.CLEAN_SHUTDOWN"
    const val EXTRA_NONCE = "nonce"
    const val POLL_MS = 100L
    const val SETTLE_MS = 2500L

    /**
     * Set by begin and reset only after awaitAndLog has logged; the private setter leaves other
     * code read-only access.
     */
    @Volatile var requested = false
        private set
    @Volatile private var startedAtMs = 0L
    @Volatile private var nonce = "none"

    data class Residue(
        val scanners: Int,
        val advertisers: Int,
        val gattClients: Int,
        val gattServers: Int,
        val awareAttach: Int = 0,
        val awareNetworks: Int = 0,
        val wifiSockets: Int = 0,
        val directGroups: Int = 0,
    ) {
        val clear: Boolean get() = scanners == 0 && advertisers == 0 &&
                gattClients == 0 && gattServers == 0 && awareAttach == 0 &&
                awareNetworks == 0 && wifiSockets == 0 && directGroups == 0
    }

    fun begin(requestNonce: String?, nowMs: Long = SystemClock.elapsedRealtime()) {
        requested = true
        nonce = sanitizeNonce(requestNonce)
        startedAtMs = nowMs
    }

    fun sanitizeNonce(value: String?): String {
        // Keeps only letters, digits, '-' and '_', then cuts to 32 characters; null, empty or
        // fully stripped input gives "none", so "a b!c" becomes "abc".
        val clean = value.orEmpty().filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        return clean.take(32).ifEmpty { "none" }
    }

    fun residue(): Residue {
        // Each source is read inside runCatching, so a probe that throws counts as zero instead of
        // failing the poll, and the result can read as clear even then.
        val gatt = runCatching { GattResourceRegistry.shared.snapshot() }.getOrNull()
        val wifi = runCatching { WifiRadio.residue() }.getOrNull()
        return Residue(
            runCatching { ScanRegistry.shared.size }.getOrDefault(0),
            runCatching { AdvertisingBudget.shared.owned() }.getOrDefault(0),
            gatt?.clients ?: 0,
            gatt?.servers ?: 0,
            wifi?.awareAttach ?: 0,
            wifi?.awareNetworks ?: 0,
            wifi?.wifiSockets ?: 0,
            wifi?.directGroups ?: 0,
        )
    }

    fun doneLine(
        residue: Residue,
        settled: Boolean,
        elapsedMs: Long,
        requestNonce: String = nonce,
    ): String =
        "BENCHMARK clean_shutdown: done | nonce=$requestNonce | settled=$settled" +
                " | scanners=${residue.scanners} | advertisers=${residue.advertisers}" +
                " | gattClients=${residue.gattClients} | gattServers=${residue.gattServers}" +
                " | awareAttach=${residue.awareAttach} | awareNetworks=${residue.awareNetworks}" +
                " | wifiSockets=${residue.wifiSockets} | directGroups=${residue.directGroups}" +
                " | elapsedMs=$elapsedMs"

    fun awaitAndLog(
        handler: Handler,
        probe: () -> Residue = ::residue,
        now: () -> Long = { SystemClock.elapsedRealtime() },
        log: (String) -> Unit = { Log.i("BluetoothVideo", it) },
    ) {
        // Polls until nothing is left open or the settle time has passed, then logs once.
        handler.post(object : Runnable {
            override fun run() {
                val residue = probe()
                // Measured from begin's start time: begin at 10000 and a poll at 12600 give 2600,
                // past SETTLE_MS, so the line is logged even if counts remain.
                val elapsed = now() - startedAtMs
                if (residue.clear || elapsed >= SETTLE_MS) {
                    // settled reports only whether every count reached zero, so a run that hit the
                    // timeout logs settled=false with its leftover counts.
                    log(doneLine(residue, residue.clear, elapsed))
                    requested = false
                } else {
                    // Reposts this same runnable, so every poll runs on the handler's thread.
                    handler.postDelayed(this, POLL_MS)
                }
            }
        })
    }
}
