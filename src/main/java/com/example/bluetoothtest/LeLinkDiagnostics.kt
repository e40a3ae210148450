/*
 * Collects the latest priority, MTU, PHY and connection-parameter results for one link into
 * volatile fields, each written by its own callback method, and formats them into one diagnostic
 * line. Each on* method overwrites only its own fields, so a line shows whatever has arrived so
 * far, with "-", "?" or "pending" for values not yet seen. create builds an instance with the
 * stack-forced MTU, falling back to null when that lookup throws.
 */
package com.example.bluetoothtest

import android.util.Log
import java.util.Locale

/**
 * Tracks Android's BLE link-negotiation callbacks and publishes them as one consistent line.
 *
 * Android exposes PHY, MTU and connection-parameter updates as independent callbacks arriving in
 * no fixed order; this object keeps the latest observed values and formats them together.
 */
class LeLinkDiagnostics(
    private val link: String,
    private val peer: String?,
    private val stackForcedMtu: Int?,
) {
    @Volatile
    var requestedMtu: Int? = null

    @Volatile
    private var effectiveMtu: Int? = null

    @Volatile
    private var mtuStatus: Int? = null

    @Volatile
    var requestedPhy: String = "?"

    @Volatile
    private var observedPhy: String = "pending"

    @Volatile
    private var phyStatus: Int? = null

    @Volatile
    private var params: LeConnectionParameters? = null

    @Volatile
    private var requestedPriority: String = "?"

    @Volatile
    private var priorityQueued: Boolean? = null

    fun onPriority(priority: BleConnectionPriority, queued: Boolean) {
        requestedPriority = priority.label
        priorityQueued = queued
    }

    fun onMtu(effective: Int, status: Int) {
        effectiveMtu = effective
        mtuStatus = status
    }

    fun onPhy(txPhy: Int, rxPhy: Int, status: Int) {
        observedPhy = "tx${lePhyLabel(txPhy)}/rx${lePhyLabel(rxPhy)}"
        phyStatus = status
    }

    fun onParams(interval: Int, latency: Int, timeout: Int, status: Int) {
        params = LeConnectionParameters(interval, latency, timeout, status)
    }

    fun line(event: String): String {
        // Reads params once into a local so interval, latency, timeout and status in one line all
        // come from the same snapshot, even if onParams runs concurrently.
        val snapshot = params
        val requested = requestedMtu
        // Example: with stackForcedMtu 517 and requestedMtu 247 the source is
        // "stack-sends-517-request-ignored". With no request, or a request of 517, it is
        // "stack-sends-517". Without a forced value it is "app".
        val mtuSource = when {
            stackForcedMtu == null -> "app"
            requested != null && requested != stackForcedMtu -> "stack-sends-$stackForcedMtu-request-ignored"
            else -> "stack-sends-$stackForcedMtu"
        }
        // Only the last five characters of the peer are printed, and a null peer prints "unknown".
        val peerSuffix = peer?.takeLast(5) ?: "unknown"
        return String.format(
            Locale.ROOT,
            "LE link: link=%s | event=%s | peer=...%s | phy requested=%s observed=%s status=%s | " +
                "mtu requested=%s effective=%s status=%s source=%s | priority requested=%s queued=%s | " +
                "interval observedMs=%s latency=%s supervisionMs=%s status=%s | btAudio=%s",
            link,
            event,
            peerSuffix,
            requestedPhy,
            observedPhy,
            phyStatus?.toString() ?: "-",
            requested?.toString() ?: "-",
            effectiveMtu?.toString() ?: "-",
            mtuStatus?.toString() ?: "-",
            mtuSource,
            requestedPriority,
            priorityQueued?.toString() ?: "-",
            if (snapshot != null) String.format(Locale.ROOT, "%.2f", snapshot.intervalMs) else "-",
            snapshot?.peripheralLatency?.toString() ?: "-",
            snapshot?.supervisionTimeoutMs?.toString() ?: "-",
            snapshot?.status?.toString() ?: "-",
            try {
                // Any Throwable from reading the audio state becomes "?", so the line is still
                // produced.
                BluetoothAudioCoexistence.state().describe()
            } catch (_: Throwable) {
                "?"
            },
        )
    }

    fun log(event: String) {
        // Runtime exceptions from formatting or logging are swallowed, so a diagnostic call never
        // breaks its caller.
        try {
            Log.i("BluetoothVideo", line(event))
        } catch (_: RuntimeException) {
            // Logging failures are ignored.
        }
    }

    companion object {
        fun create(link: String, peer: String?): LeLinkDiagnostics =
            LeLinkDiagnostics(link, peer, try {
                BluetoothTransportPolicy.mtuStackForced()
            } catch (_: Throwable) {
                null
            })
    }
}
