/*
 * Broadcasts a name window as two Bluetooth LE advertising sets: a connectable offer whose scan
 * response carries an announcement built from the current rotating id and a hash of the shown
 * name, and a page set that carries the name itself. start reads the name, brings both sets up and
 * only then listens for id boundaries. Each boundary tears both sets down and rebuilds them on a
 * background thread under the new ids. close stops listening and stops the sets, and only its
 * first call has any effect.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.os.ParcelUuid
import android.util.Log
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The name window's broadcasts: the offer, and the pages that carry this name.
 */
class NameWindowAdvertiser(
    private val adapter: BluetoothAdapter,
    private val offerFor: (rdi: ByteArray, zone: ByteArray) -> DiscoveryAnnouncement,
    private val onStatus: (String) -> Unit,
) : Closeable {
    @Volatile private var offerSet: StableAdvertisingSet? = null

    @Volatile private var pages: TitleAdvertiser? = null

    private val closed = AtomicBoolean(false)
    private val restarting = AtomicBoolean(false)

    @Volatile private var name = ""

    /** Restarts the sets whenever the rotating ids cross a boundary. */
    private val boundaryListener: (Long) -> Unit = { restartOnNewIds() }

    fun start(): Boolean {
        // With no name from the runtime, nothing is put on the air.
        val shown = NameWindowRuntime.name() ?: return false
        name = shown
        // A partial start, such as the offer up but the pages failed, is undone here so no set or
        // rotating-id claim is left behind.
        if (!startSets()) {
            closeSets()
            return false
        }
        // The listener is added only after both sets started, so a failed start never triggers
        // restarts.
        RotatingDiscovery.addBoundaryListener(boundaryListener)
        return true
    }

    private fun startSets(): Boolean {
        // Uses the cached probe count when there is one; a probe that throws counts as zero free
        // sets, so the window is skipped.
        val freeSets = AdvertisingSetProbe.lastFree
            ?: runCatching { AdvertisingSetProbe.run(adapter) }.getOrDefault(0)
        // For example, 2 free sets against a need of 3 logs a skip and starts nothing.
        if (freeSets < MIN_FREE_SETS) {
            Log.i(
                "BluetoothVideo",
                "BENCHMARK rotid_visible_window: mode=name | event=skipped | " +
                    "probeFreeSets=$freeSets need=$MIN_FREE_SETS",
            )
            return false
        }
        // Each failing step below returns false and leaves the cleanup to the caller's closeSets.
        val entry = runCatching { RotatingDiscovery.advertise(MIN_FREE_SETS) }.getOrNull()
            ?: return false
        val hash = NamePageCodec.nameHash(name)
        val offer = runCatching { offerFor(entry.rdi, hash) }.getOrNull() ?: return false
        val list = NamePageCodec.pages(entry.rdi, name) ?: return false

        val offerSet = StableAdvertisingSet(
            adapter = adapter,
            connectable = true,
            data = AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(BleL2capControlProtocol.SERVICE_UUID)).build(),
            scanResponse = AdvertiseData.Builder()
                .addManufacturerData(
                    0xFFFF,
                    DiscoveryAnnouncementCodec.encode(offer),
                )
                .build(),
            label = "Window offer",
            onStatus = onStatus,
            onLost = { reason -> Log.w("BluetoothVideo", "Window offer set lost: $reason") },
            nonDiscoverable = NonDiscoverableAdvertising.forNewSet(connectable = true),
        )
        val offerStatus = runCatching { offerSet.start(false, START_TIMEOUT_SECONDS) }
            .getOrNull()
        // A null status means start threw, so stop is tried only when start returned a failure
        // code.
        if (offerStatus != AdvertiseCallback.ADVERTISE_SUCCESS) {
            offerStatus?.let { runCatching { offerSet.stop() } }
            return false
        }
        // Stored only once the offer is on the air, so closeSets stops only a started set.
        this.offerSet = offerSet

        // The pages start only after the offer is on the air. This window restarts both sets on
        // each boundary itself, so the pages do not rotate on their own.
        val pageSet = TitleAdvertiser(adapter, list, selfRotate = false)
        val pageStatus = pageSet.start()
        if (pageStatus != AdvertiseCallback.ADVERTISE_SUCCESS) {
            pageSet.close()
            return false
        }
        pages = pageSet
        return true
    }

    private fun closeSets() {
        pages?.close()
        pages = null
        offerSet?.let { runCatching { it.stop() } }
        offerSet = null
        RotatingDiscovery.offAir(MIN_FREE_SETS)
    }

    /**
     * Rebuilds the offer and the pages on the new ids, on a thread of its own. Only one
     * restart runs at a time.
     */
    private fun restartOnNewIds() {
        // Boundaries that arrive while a restart is running are dropped, not queued.
        if (closed.get() || !restarting.compareAndSet(false, true)) return
        Thread {
            try {
                closeSets()
                // Waits out the boundary silence before the sets come back on the new ids.
                runCatching { Thread.sleep(RotatingDiscovery.boundarySilenceMs()) }
                if (!closed.get() && NameWindowRuntime.active()) {
                    val restarted = startSets()
                    // close may have run during startSets and missed the sets it made, so they are
                    // stopped here.
                    if (closed.get()) closeSets()
                    if (!restarted) closeSets()
                }
            } finally {
                restarting.set(false)
            }
        }.apply {
            name = "NameWindowIdRotation"
            start()
        }
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        RotatingDiscovery.removeBoundaryListener(boundaryListener)
        closeSets()
    }

    companion object {
        /**
         * Both sets draw on this count: the probe must report at least three free sets, and the
         * same count is passed when claiming and releasing the rotating id.
         */
        const val MIN_FREE_SETS = 3
        const val START_TIMEOUT_SECONDS = 5L
    }
}
