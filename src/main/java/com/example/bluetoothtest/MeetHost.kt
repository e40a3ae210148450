package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import java.io.Closeable
import kotlin.concurrent.thread

/**
 * The app's [MeetBridge.Host]: the shown code carries this phone's rotating call-offer id, and a
 * scanned code is resolved by a BLE discovery scan for the rotating advert whose id the code
 * names ([QrScanPolicy.addressesToTry]).
 */
class MeetHost(
    context: Context,
    private val adapter: () -> BluetoothAdapter? = {
        runCatching { context.getSystemService(BluetoothManager::class.java)?.adapter }.getOrNull()
    },
    /** Puts the shown code's rotating advert on the air; its start waits for the stack, so off the caller's thread. */
    private val advertise: (DiscoveryAnnouncement) -> Closeable? = { announcement ->
        adapter()?.let { radio ->
            BleDiscoveryAdvertiser(radio, announcement, {}).also { thread(name = "MeetAdvert") { runCatching { it.start() } } }
        }
    },
) : MeetBridge.Host {
    private var discovery: BleL2capDiscovery? = null
    private var advert: Closeable? = null

    /** Addresses that advertised the last reached code, kept for the connection that follows. */
    @Volatile
    var reachedAddresses: List<String> = emptyList()
        private set

    // A rotation of this phone's id invalidates the shown code, which carries the old one.
    private val rotation: (Long) -> Unit = {
        currentRdi()?.let(QrMeet.display::onRdiChanged)
        if (QrMeet.display.livePayload() == null) stopAdvert()
    }

    /** The id this phone advertises for calls now; null before rotating discovery is ready. */
    override fun currentRdi(): ByteArray? =
        runCatching { RotatingDiscovery.currentId(RotatingDiscoveryIds.ROLE_CALL_OFFER) }.getOrNull()

    override fun scan(payload: Bvmid2Payload, listener: MeetBridge.ScanListener) {
        cancelScan()
        reachedAddresses = emptyList()
        listener.onSearching()
        val radio = adapter()?.takeIf { runCatching { it.isEnabled }.getOrDefault(false) }
            ?: return listener.onFailed(MeetBridge.Failure.NOT_READY)
        var done = false
        lateinit var scan: BleL2capDiscovery
        // Exactly one of onReached / onFailed follows onSearching, whichever comes first.
        fun finish(report: () -> Unit) {
            if (done) return
            done = true
            scan.close()
            if (discovery === scan) discovery = null
            report()
        }
        scan = BleL2capDiscovery(
            adapter = radio,
            onPeer = { peer ->
                val addresses = QrScanPolicy.addressesToTry(payload, listOf(peer.device.address to peer.announcement))
                if (addresses.isNotEmpty()) {
                    reachedAddresses = addresses
                    finish { listener.onReached(payload.fingerprint, payload.fingerprint.nodeId) }
                }
            },
            onFinished = { finish { listener.onFailed(MeetBridge.Failure.NOT_FOUND) } },
            onError = { finish { listener.onFailed(MeetBridge.Failure.NOT_READY) } },
            scanDurationMs = MeetBridge.searchMs(),
            // The same address may first show another advert, so every sighting is looked at.
            reportDuplicates = true,
            acceptRotating = true,
        )
        // Held before starting, as a result may arrive within start and end the scan.
        discovery = scan
        scan.start()
    }

    /** Advertises the shown code's id as a rotating offer, the advert a scanner of the code looks for. */
    override fun codeShown() {
        stopAdvert()
        val payload = QrMeet.display.livePayload() ?: return
        advert = advertise(
            DiscoveryAnnouncement(
                nodeIdPrefix = payload.rdi, flags = DiscoveryAnnouncement.FLAG_ACCEPTING_CONNECTIONS,
                capabilitySummary = 0, streamToken = 0, routeCost = 0, sequence = 0,
                version = DiscoveryAnnouncement.ROTATING_VERSION,
            ),
        )
    }

    private fun stopAdvert() {
        advert?.let { runCatching { it.close() } }
        advert = null
    }

    override fun cancelScan() {
        discovery?.close()
        discovery = null
    }

    /** Reachable apart from this screen only while this phone is visible nearby by its handle. */
    override fun reachableWithoutScreen(): Boolean = runCatching { RotatingDiscovery.visibleByHandle() }.getOrDefault(false)

    override fun begin() {
        RotatingDiscovery.addBoundaryListener(rotation)
    }

    override fun end() {
        cancelScan()
        stopAdvert()
        RotatingDiscovery.removeBoundaryListener(rotation)
    }

    override fun scanConfirmed(peer: IdentityFingerprint, yes: Boolean) {
        // A screen the person did not recognise leaves nothing to connect to.
        if (!yes) reachedAddresses = emptyList()
    }
}
