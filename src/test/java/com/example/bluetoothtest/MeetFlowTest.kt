package com.example.bluetoothtest

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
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

/** The meet flow: a scanned meet code is resolved through the app's host to the phone advertising its id. */
@RunWith(RobolectricTestRunner::class)
class MeetFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter

    @After
    fun tearDown() {
        MeetBridge.host = null
        QrMeet.display.leave()
        RotatingDiscoveryFeature.enabled = false
    }

    @Test
    fun scanningAMeetCodeFindsThePhoneAdvertisingItsIdAndAsksToConfirmTheScreen() {
        val extras = setOf(NamingFeatures.BVMID2.benchmarkExtra, ConnectivityFeatures.bmh3.benchmarkExtra)
        FeatureCatalog.refresh(true, { if (it in extras) true else null }, { null })
        RotatingDiscoveryFeature.enabled = true
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        MeetBridge.host = MeetHost(app)
        val peer = IdentityFingerprint.fromPublicKey(generateEcKeyPair().public.encoded)
        val rdi = byteArrayOf(1, 2, 3, 4, 5, 6)
        val activity = Robolectric.buildActivity(VerifyContactActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.verifyMeetStatus)

        val code = Bvmid2.encode(Bvmid2Payload(peer, ByteArray(32) { 9 }, rdi))
        // Another phone's rotating advert is not the code's phone: the search ends without it.
        advertise("00:11:22:33:44:01", byteArrayOf(6, 5, 4, 3, 2, 1))
        activity.onScanned(code)
        assertEquals(activity.getString(R.string.meet_searching), status.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MeetBridge.searchMs()))
        assertEquals(activity.getString(R.string.meet_not_found), status.text.toString())
        assertNull(ShadowDialog.getLatestDialog())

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
        val host = MeetHost(app, advertise = { advertised = it; Closeable { stopped = true } })
        val peer = IdentityFingerprint.fromPublicKey(generateEcKeyPair().public.encoded)
        val payload = QrMeet.display.show(peer, byteArrayOf(1, 2, 3, 4, 5, 6))

        host.codeShown()
        val seen = listOf("00:11:22:33:44:03" to advertised!!)
        assertEquals(listOf("00:11:22:33:44:03"), QrScanPolicy.addressesToTry(payload, seen))
        host.end()
        assertTrue(stopped)
    }

    /** A rotating call offer carrying [id], under the app's control service, from [address], on the air. */
    private fun advertise(address: String, id: ByteArray) {
        val announcement = DiscoveryAnnouncement(
            nodeIdPrefix = id, flags = DiscoveryAnnouncement.FLAG_ACCEPTING_CONNECTIONS, capabilitySummary = 0,
            streamToken = 0, routeCost = 0, sequence = 0, version = DiscoveryAnnouncement.ROTATING_VERSION,
        )
        val service = BleL2capControlProtocol.SERVICE_UUID
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val data = DiscoveryAnnouncementCodec.encode(announcement)
        val bytes = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), -1, -1) + data
        val result = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), -50, 0L)
        // The shadow scanner hands its results to each scan as it starts.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
    }
}
