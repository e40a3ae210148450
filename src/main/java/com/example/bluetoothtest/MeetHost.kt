package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread

/**
 * The app's [MeetBridge.Host]: the shown code carries this phone's rotating call-offer id, and a
 * scanned code is resolved by a BLE discovery scan for the rotating advert whose id the code
 * names ([QrScanPolicy.addressesToTry]). A confirmed scan dials that phone; the phone showing the
 * code answers through the app's listener ([respond]); over the link the two save each other and
 * swap presence leases.
 */
class MeetHost(
    private val context: Context,
    private val adapter: () -> BluetoothAdapter? = {
        runCatching { context.getSystemService(BluetoothManager::class.java)?.adapter }.getOrNull()
    },
    /** Puts the shown code's rotating advert on the air; its start waits for the stack, so off the caller's thread. */
    private val advertise: (DiscoveryAnnouncement) -> Closeable? = { announcement ->
        adapter()?.let { radio ->
            BleDiscoveryAdvertiser(radio, announcement, {}).also { thread(name = "MeetAdvert") { runCatching { it.start() } } }
        }
    },
    /** This phone's node identity, proved in the meet's handshakes. */
    private val identity: () -> SigningIdentity = { AndroidNodeIdentityStore().getOrCreate() },
    /** Opens a link to the phone whose code was reached at an address: the app's RFCOMM service, its listener. */
    private val dial: (String) -> BluetoothSocket = { address ->
        ClassicSockets.create(checkNotNull(adapter()).getRemoteDevice(address), ClassicRole.PRIVATE_CALL).also { it.connect() }
    },
    // This phone's meet state and stores; another phone's engines on one machine bring their own.
    private val display: QrCodeDisplay = QrMeet.display,
    private val session: MeetSession = QrMeet.session,
    private val visit: MeetVisit = QrMeet.visit,
    private val vault: () -> PresenceVault? = RotatingDiscovery::presenceVault,
    private val contacts: () -> IdentityVerification = { IdentityVerification.get(context) },
    private val claims: () -> ContactClaimsStore = { ContactClaims.store(context) },
    /** Saves a peer whose code this phone scanned as a contact the scan verified; true once saved. */
    private val save: (IdentityFingerprint) -> Boolean = { peer ->
        SecurityUiBackend.current.markVerified(
            context, peer.nodeId.toString(), peer.hex, "", viaQr = true, bvmid2Scan = true,
        ) == MarkVerifiedOutcome.VERIFIED
    },
) : MeetBridge.Host {
    private var discovery: BleL2capDiscovery? = null
    private var advert: Closeable? = null

    /** Addresses that advertised the last reached code, kept for the connection that follows. */
    @Volatile
    var reachedAddresses: List<String> = emptyList()
        private set

    // The last scanned code and who heard about it, for the link a confirmation opens.
    @Volatile private var scanned: Pair<Bvmid2Payload, MeetBridge.ScanListener>? = null

    // A rotation of this phone's id invalidates the shown code, which carries the old one.
    private val rotation: (Long) -> Unit = {
        currentRdi()?.let(display::onRdiChanged)
        if (display.livePayload() == null) stopAdvert()
    }

    /** The id this phone advertises for calls now; null before rotating discovery is ready. */
    override fun currentRdi(): ByteArray? =
        runCatching { RotatingDiscovery.currentId(RotatingDiscoveryIds.ROLE_CALL_OFFER) }.getOrNull()

    override fun scan(payload: Bvmid2Payload, listener: MeetBridge.ScanListener) {
        cancelScan()
        reachedAddresses = emptyList()
        scanned = payload to listener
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
        val payload = display.livePayload() ?: return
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
        val (payload, listener) = scanned?.takeIf { yes && it.first.fingerprint == peer } ?: return
        val addresses = reachedAddresses
        thread(name = "MeetDial", isDaemon = true) {
            val socket = addresses.firstNotNullOfOrNull { runCatching { dial(it) }.getOrNull() }
            val link = socket?.let { runCatching { scannerLink(it, payload) }.onFailure { socket.close() }.getOrNull() }
            if (socket == null || link == null) return@thread listener.onFailed(MeetBridge.Failure.COULD_NOT_CONNECT)
            socket.use { runCatching { meet(link, peer) } }
        }
    }

    /**
     * The scanner's link over [socket]: BMH3 with the scanned code's tag, so only the code's key
     * may answer ([Bmh3AttemptPlan]), then its owner saved as a contact.
     */
    private fun scannerLink(socket: BluetoothSocket, payload: Bvmid2Payload): SecureBluetoothSession {
        val own = identity()
        val capabilities = LocalNodeCapabilities.forTransport(BluetoothTransportOption.CLASSIC_RFCOMM)
        val plan = Bmh3AttemptPlan.create(
            Bmh3Feature.enabled, Bmh3Feature.only, null, pinned = false, pseudonymMode = false,
            qrScan = payload, log = Bmh3Android::log,
        )
        val link = SecureBluetoothHandshake.initiate(
            socket.inputStream, socket.outputStream, own, capabilities, bmh3 = plan.initiator(Bmh3Policy.Layer.LINK),
        )
        // The endpoint handshake admits the key the code named, which saving it needs.
        val proved = EndToEndVideoHandshake.initiate(link, own, capabilities, plan.initiator(Bmh3Policy.Layer.ENDPOINT))
            .use { it.peerFingerprint }
        check(save(proved)) { "Scanned peer not saved" }
        return link
    }

    /**
     * Answers a link the phone's listener accepted. While a code shows, the handshake also takes
     * its tag ([QrCodeDisplay.tagCheck]) and a link that matched it is the meet's: run here to its
     * end, null returned. Any other link is handed back.
     */
    fun respond(input: InputStream, output: OutputStream, capabilities: NodeCapabilities): SecureBluetoothSession? {
        val own = identity()
        val gate = display.newGate().takeIf { display.hasCode() }
        val options = gate?.let {
            Bmh3Wiring.responder(emptyList(), own.nodeId.toByteArray(), requireBmh3 = true, qrDisplay = display, qrGate = it)
        }
        val link = runCatching { SecureBluetoothHandshake.respond(input, output, own, capabilities, bmh3 = options) }
            .onFailure { gate?.fail() }.getOrThrow()
        if (MeetScreenGate.refuses(gate != null && display.screenOnlyReachable, link.qrTagMatched)) {
            link.close()
            throw Bmh3Failure("qr screen only")
        }
        if (gate == null || !link.qrTagMatched) return link
        link.use {
            val proved = runCatching {
                val peer = EndToEndVideoHandshake.respond(link, own, capabilities, bmh3 = options).use {
                    check(QrLayerBinding.consistent(link.qrTagMatched, it.qrTagMatched)) { "QR layers differ" }
                    it.peerFingerprint
                }
                // Noted before the commit, whose event tells what the scan changed.
                session.scannedByPeer(peer)
                check(gate.complete(peer)) { "Code not committed" }
                peer
            }.onFailure { gate.fail() }.getOrNull()
            if (proved != null) runCatching { meet(link, proved) }
        }
        return null
    }

    /**
     * The meet's session with [peer] over [link]: a scan both ways is noted, then presence leases
     * are swapped ([PresenceSession]) as BDX1 discovery records, each side offering while eligible
     * and its visit allows it. Returns when this side has nothing left to do.
     */
    private fun meet(link: SecureBluetoothSession, peer: IdentityFingerprint) {
        if (session.outcome(peer) == MeetSession.Outcome.VERIFIED_EACH_OTHER) {
            runCatching { claims().markScannedBothWays(peer, System.currentTimeMillis()) }
        }
        val vault = vault()
        val presence = PresenceSession(eligibility(vault, peer) == null, verification = true)
        val runner = PresenceActionRunner(presence, object : PresenceActionRunner.Effects {
            override fun ineligibleReason() = eligibility(vault, peer)
            override fun visitAllows() = QrLeaseRule.allowed(presence.verification, visit, peer)
            override fun sendOffer() = send(link, DiscoveryExchange.RecognitionOffer)
            override fun sendLease(lease: DiscoveryExchange.PresenceLease) = send(link, lease)
            override fun log(event: String, detail: String) {
                Log.i(TAG, "meet_presence: event=$event $detail")
            }
            override fun deliverLease() = PresenceActionRunner.LeaseDelivery(
                vault?.deliverLease(peer.nodeId, RotatingDiscovery.currentEpoch()) { eligibility(vault, peer) == null },
            )
        })
        val consume = { actions: List<PresenceSession.Action> ->
            runner.run(actions).forEach { action ->
                if (action is PresenceSession.Action.StoreLease) store(vault, peer, action.lease)
                if (action is PresenceSession.Action.Reject) Log.i(TAG, "meet_presence: event=reject ${action.reason}")
            }
        }
        // The verification session's scope: lease records only, each kind once, within its window.
        val scope = QrSessionScope(System.currentTimeMillis())
        val dispatch = OrderedPresenceDispatch { it.run() }
        dispatch.dispatch(presence::start, false, consume)
        link.reader.acceptDiscoveryOpening = true
        while (!presence.settled()) {
            val record = link.reader.read()
            require(record.type == SecureRecordType.DISCOVERY_OPENING) { "Expected a discovery record" }
            require(!scope.refuseDiscovery(record.payload, negotiated = true) && !scope.expired(System.currentTimeMillis())) {
                "Outside the verification session"
            }
            val verified = runCatching { contacts().verificationState(peer.nodeId, peer) }.getOrNull() == VerificationState.VERIFIED
            dispatch.dispatch({ presence.onRecord(DiscoveryExchange.decode(record.payload), verified) }, false, consume)
        }
    }

    /** Why presence may not move to [peer] now ([PresenceEligibility]), or null when it may. */
    private fun eligibility(vault: PresenceVault?, peer: IdentityFingerprint): String? {
        val contact = runCatching { contacts().verifiedContacts().firstOrNull { it.fingerprint == peer } }.getOrNull()
        return PresenceEligibility.reason(
            vaultPresent = vault != null,
            persistent = vault?.ensureLoaded() == true,
            peerState = runCatching { contacts().verificationState(peer.nodeId, peer) }.getOrNull(),
            visibleToThem = vault?.visibleToThem(peer.nodeId) == true,
            codeOnlyUnscanned = contact != null && CodeOnlyLeaseRule.blocked(
                NamingFeatures.bvmid2On(), contact.method,
                runCatching { claims().get(peer)?.scannedBothWays }.getOrNull() == true,
                vault?.contact(peer.nodeId)?.presence != null,
            ),
            blocked = PersonPolicy.blocked(peer),
        )
    }

    private fun send(link: SecureBluetoothSession, record: DiscoveryExchange.Record) {
        link.writer.write(SecureRecordType.DISCOVERY_OPENING, DiscoveryExchange.encode(record))
        link.writer.flush()
    }

    /** A lease [peer] gave: once stored, the phones recognise each other and "Call now" may show. */
    private fun store(vault: PresenceVault?, peer: IdentityFingerprint, lease: DiscoveryExchange.PresenceLease) {
        val now = System.currentTimeMillis()
        if (vault?.storeLease(peer.nodeId, lease, RotatingDiscovery.currentEpoch(), now) != true) return
        session.leaseStored(peer, now)
        RotatingDiscovery.requestRecognitionRebuild()
        QrMeet.onLeaseStored?.invoke(peer)
    }

    private companion object {
        const val TAG = "BluetoothVideo"
    }
}
