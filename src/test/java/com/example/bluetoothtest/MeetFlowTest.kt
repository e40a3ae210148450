/*
 * Robolectric tests of the QR meet flow between two simulated phones in one JVM. Phone A is the
 * app: its global stores, QrMeet and MeetBridge.host, driven through VerifyContactActivity. Phone
 * B is a PhoneB with its own display, session, visit, contact, claims and presence stores. Each
 * MeetHost dials the other through answeredBy. The dial connects a device to one shadow L2CAP
 * listener and runs the other host's respond on a daemon thread over the socket's shadow streams.
 * advertise plants rotating BLE adverts so that a scanned code's id can be resolved to an address.
 * The private until idles the main looper while the phones' threads work.
 */
package com.example.bluetoothtest

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.ExecutorService
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * The meet flow: a scanned meet code is resolved through the app's host to the phone advertising
 * its id; after the screen is confirmed the two phones link, save each other and swap leases.
 */
@RunWith(RobolectricTestRunner::class)
class MeetFlowTest {
    /**
     * Every phone and test shares one process-wide Bluetooth adapter.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    /**
     * A new temporary directory for each test instance holds phone B's and phone A's store files.
     */
    private val dir: File = Files.createTempDirectory("meet").toFile()
    /**
     * A fixed 32-byte key shared by every store in the test, so that each store can read back what
     * it wrote.
     */
    private val cipher = AesGcmAtRestCipher { ByteArray(32) { 7 } }
    /**
     * Two freshly generated EC identities, a for phone A and b for phone B. Their fingerprints are
     * what the contact and claim checks compare.
     */
    private val a = KeyPairSigningIdentity(generateEcKeyPair())
    private val b = KeyPairSigningIdentity(generateEcKeyPair())
    private val fingerprintA = IdentityFingerprint.of(a)
    private val fingerprintB = IdentityFingerprint.of(b)

    /**
     * Clears the meet host, the shown code, the rotating discovery state, the claims and
     * verification state, and the test keystore, all globals that would otherwise carry into the
     * next test.
     */
    @After
    fun tearDown() {
        MeetBridge.host = null
        QrMeet.display.leave()
        RotatingDiscoveryFeature.enabled = false
        RotatingDiscovery.clearForWipe()
        ContactClaims.clearForWipe()
        IdentityVerification.clearForWipe()
        TestAndroidKeyStore.uninstall()
    }

    /**
     * The first lookup turns on only the two meet features' benchmark extras; the second gives no
     * stored choice for anything.
     */
    private fun enableMeet() {
        val extras = setOf(NamingFeatures.BVMID2.benchmarkExtra, ConnectivityFeatures.bmh3.benchmarkExtra)
        FeatureCatalog.refresh(true, { if (it in extras) true else null }, { null })
        RotatingDiscoveryFeature.enabled = true
        // Grants the Bluetooth connect and scan permissions and turns the shadow adapter on, so
        // that scanning and dialing can run.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
    }

    /** Phone B: a second set of the app's meet engines, with its own key, code, session, visit and stores. */
    private inner class PhoneB {
        val display = QrCodeDisplay()
        val session = MeetSession()
        val visit = MeetVisit()
        /**
         * B's verified-contact store, installed under identity b. The returned handle is what save
         * and the final assertion use.
         */
        val contacts = IdentityVerification.install(VerifiedContactStore(File(dir, "b-contacts"), cipher)) { b }
        val claims = ContactClaimsStore(File(dir, "b-claims"), cipher)
        val vault = PresenceVault(
            PresenceStore(File(dir, "b-presence"), cipher),
            object : GenerationFloor {
                // The floor only rises. For example, with a floor of 5, raiseTo(3) leaves it at 5
                // and raiseTo(8) makes it 8.
                private var floor = 0L
                override fun get() = floor
                override fun raiseTo(value: Long) { floor = maxOf(floor, value) }
            },
        )
        /**
         * save reports success only when marking the peer verified by QR scan returns VERIFIED.
         */
        val host = MeetHost(
            app, identity = { b }, dial = answeredBy { phoneA }, display = display, session = session, visit = visit,
            vault = { vault }, contacts = { contacts }, claims = { claims },
            save = { contacts.markVerified(it.nodeId, it, "", VerificationMethod.QR_SCAN) == MarkVerifiedResult.VERIFIED },
        )
    }

    /**
     * Both are set in twoPhones, which every two-phone test calls first.
     */
    private lateinit var phoneA: MeetHost
    private lateinit var phoneB: PhoneB

    /** Phone A is this app: its screens, its host and its stores (rotating discovery started). */
    private fun twoPhones() {
        enableMeet()
        TestAndroidKeyStore.install()
        phoneB = PhoneB()
        IdentityVerification.install(VerifiedContactStore(File(dir, "a-contacts"), cipher)) { a }
        // Whatever discovery the application started goes, files too: this phone is identity a.
        RotatingDiscovery.clearForWipe()
        RotatingDiscovery.init(app, a.nodeId)
        phoneA = MeetHost(app, identity = { a }, dial = answeredBy { phoneB.host })
        MeetBridge.host = phoneA
    }

    /**
     * A single L2CAP listener serves both directions. It is created on first use, after enableMeet
     * has turned the adapter on.
     */
    private val server by lazy { adapter.listenUsingInsecureL2capChannel() }

    /** A dial whose far end [answerer]'s listener takes, as the app's call listener hands it each link. */
    private fun answeredBy(answerer: () -> MeetHost): (String) -> BluetoothSocket = { address ->
        shadowOf(server).deviceConnected(adapter.getRemoteDevice(address)).also { socket ->
            val far = shadowOf(socket)
            val caps = LocalNodeCapabilities.forTransport(BluetoothTransportOption.CLASSIC_RFCOMM)
            thread(isDaemon = true) { runCatching { answerer().respond(far.outputStreamSink, far.inputStreamFeeder, caps) } }
        }
    }

    /** Idles the main looper until [done], while the phones' threads do their part. */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Phone A's confirmation card for a scanned code, answered [yes] or no. */
    private fun answerCard(yes: Boolean) {
        // Waits for A's confirmation dialog, clicks Yes or No, and then runs the work the click
        // queued.
        until { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog)
            .getButton(if (yes) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The 90 s limit covers the two 30 s waits plus setup.
     */
    @Test(timeout = 90_000)
    fun twoPhonesScanEachOthersCodesAndEndAsVerifiedContactsOfferingCallNow() {
        twoPhones()
        val activity = Robolectric.buildActivity(VerifyContactActivity::class.java).setup().get()
        fun segment(id: Int) = activity.findViewById<View>(R.id.verifySegments).findViewById<View>(id).performClick()
        // A scans the code B shows and says Yes.
        val codeB = phoneB.display.show(fingerprintB, byteArrayOf(11, 12, 13, 14, 15, 16))
        advertise("00:11:22:33:44:0B", codeB.rdi)
        segment(R.id.segSecond)
        // A's screen receives the encoded code as if its camera had read it.
        activity.onScanned(Bvmid2.encode(codeB))
        answerCard(yes = true)
        // A's Yes has reached B once B's session records that A scanned it.
        until { phoneB.session.outcome(fingerprintA) == MeetSession.Outcome.THEY_SCANNED_YOU }

        // Then A shows its code again; B scans it and its person says Yes, as the verify screen asks.
        segment(R.id.segFirst)
        // The screen makes its codes on its worker, the one it opened with perhaps only now: the last one made is shown.
        ReflectionHelpers.getField<ExecutorService>(activity, "worker").submit {}.get()
        // The code A shows at that point. B scans it next, and its rdi is advertised under A's
        // address.
        val codeA = QrMeet.display.livePayload()!!
        advertise("00:11:22:33:44:0A", codeA.rdi)
        val visitB = phoneB.visit.begin()
        // The listener plays B's user. On reaching A it records the scan, confirms the screen,
        // gives consent to presence visibility and reports the confirmation to B's host. A failure
        // on any thread throws with the failure's name.
        phoneB.host.scan(codeA, object : MeetBridge.ScanListener {
            override fun onSearching() = Unit
            override fun onReached(peer: IdentityFingerprint, node: NodeId) = with(phoneB) {
                session.scanReached(peer, "A")
                val yes = session.confirmScreen(peer, true)
                QlConsent.confirmScan(visit, peer, yes, vault.ensureLoaded(), visitB) { vault.setVisible(peer.nodeId, it) }
                host.scanConfirmed(peer, yes)
            }
            override fun onFailed(failure: MeetBridge.Failure) = throw AssertionError(failure.name)
        })

        val callNow = activity.findViewById<View>(R.id.verifyCallNowButton)
        // Waits until both sides are ready for Call now: A's button is visible and B's session
        // shows it at the current time.
        until { callNow.visibility == View.VISIBLE && phoneB.session.callNowVisible(fingerprintA, System.currentTimeMillis()) }
        // Both phones end with exactly one verified contact, the other phone, added through the QR
        // path. Both claim records are marked as scanned both ways.
        val contact = SecurityUiBackend.current.contacts(app).single()
        assertEquals(fingerprintB.hex to true, contact.fingerprintHex to contact.viaQr)
        val contactOfB = phoneB.contacts.verifiedContacts().single()
        assertEquals(fingerprintA to VerificationMethod.QR_SCAN, contactOfB.fingerprint to contactOfB.method)
        assertTrue(ContactClaims.store(app).get(fingerprintB)!!.scannedBothWays)
        assertTrue(phoneB.claims.get(fingerprintA)!!.scannedBothWays)
    }

    @Test
    fun sayingAScannedScreenIsNotTheRightOneStoresNothing() {
        twoPhones()
        val activity = Robolectric.buildActivity(VerifyContactActivity::class.java).setup().get()
        val codeB = phoneB.display.show(fingerprintB, byteArrayOf(11, 12, 13, 14, 15, 16))
        advertise("00:11:22:33:44:0B", codeB.rdi)
        activity.onScanned(Bvmid2.encode(codeB))
        // Saying No should leave A's session, presence vault and contact list untouched.
        answerCard(yes = false)

        val status = activity.findViewById<TextView>(R.id.verifyMeetStatus)
        assertEquals(activity.getString(R.string.meet_cancelled_scan), status.text.toString())
        assertEquals(MeetSession.Outcome.NONE, QrMeet.session.outcome(fingerprintB))
        assertNull(RotatingDiscovery.presenceVault()!!.answer(fingerprintB.nodeId))
        assertTrue(SecurityUiBackend.current.contacts(app).isEmpty())
        // Nothing dialled B: its code is still there to scan.
        assertEquals(QrCodeDisplay.Phase.LIVE, phoneB.display.phase())
    }

    @Test
    fun scanningAMeetCodeFindsThePhoneAdvertisingItsIdAndAsksToConfirmTheScreen() {
        enableMeet()
        // A host with default settings; no second phone answers here.
        MeetBridge.host = MeetHost(app)
        val peer = IdentityFingerprint.fromPublicKey(generateEcKeyPair().public.encoded)
        val rdi = byteArrayOf(1, 2, 3, 4, 5, 6)
        val activity = Robolectric.buildActivity(VerifyContactActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.verifyMeetStatus)

        // The code's rdi is 1 to 6, and no other code field is checked in this test.
        val code = Bvmid2.encode(Bvmid2Payload(peer, ByteArray(32) { 9 }, rdi))
        // Another phone's rotating advert is not the code's phone: the search ends without it.
        advertise("00:11:22:33:44:01", byteArrayOf(6, 5, 4, 3, 2, 1))
        activity.onScanned(code)
        assertEquals(activity.getString(R.string.meet_searching), status.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MeetBridge.searchMs()))
        assertEquals(activity.getString(R.string.meet_not_found), status.text.toString())
        assertNull(ShadowDialog.getLatestDialog())

        // The matching advert is added. The earlier advert stays in the shadow scanner, yet only
        // 44:02 is recorded as reached.
        advertise("00:11:22:33:44:02", rdi)
        activity.onScanned(code)
        shadowOf(Looper.getMainLooper()).idle()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(MeetSession.Outcome.YOU_VERIFIED, QrMeet.session.outcome(peer))
        assertEquals(listOf("00:11:22:33:44:02"), (MeetBridge.host as MeetHost).reachedAddresses)
    }

    @Test
    fun theShownCodeIsAdvertisedSoItsScannerDialsItUntilTheMeetEnds() {
        var advertised: DiscoveryAnnouncement? = null
        var stopped = false
        // The advertise lambda records the announcement and returns a Closeable, so the test can
        // see whether the meet's end stops advertising.
        val host = MeetHost(app, advertise = { advertised = it; Closeable { stopped = true } })
        val peer = IdentityFingerprint.fromPublicKey(generateEcKeyPair().public.encoded)
        val payload = QrMeet.display.show(peer, byteArrayOf(1, 2, 3, 4, 5, 6))

        // Showing the code starts advertising. The recorded announcement, heard at 44:03, is
        // enough for a scanner to choose that address.
        host.codeShown()
        val seen = listOf("00:11:22:33:44:03" to advertised!!)
        assertEquals(listOf("00:11:22:33:44:03"), QrScanPolicy.addressesToTry(payload, seen))
        // Ending the meet closes the advertiser.
        host.end()
        assertTrue(stopped)
    }

    /** A rotating call offer carrying [id], under the app's control service, from [address], on the air. */
    private fun advertise(address: String, id: ByteArray) {
        // A rotating-version announcement that accepts connections, with [id] as its node prefix
        // and every other field zero.
        val announcement = DiscoveryAnnouncement(
            nodeIdPrefix = id, flags = DiscoveryAnnouncement.FLAG_ACCEPTING_CONNECTIONS, capabilitySummary = 0,
            streamToken = 0, routeCost = 0, sequence = 0, version = DiscoveryAnnouncement.ROTATING_VERSION,
        )
        val service = BleL2capControlProtocol.SERVICE_UUID
        // The control service UUID is written in little-endian order, least-significant half
        // first, the same way LiveWatchScreenTest's offerNearby writes it.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val data = DiscoveryAnnouncementCodec.encode(announcement)
        val bytes = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), -1, -1) + data
        val result = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), -50, 0L)
        // The shadow scanner hands its results to each scan as it starts.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
    }
}
