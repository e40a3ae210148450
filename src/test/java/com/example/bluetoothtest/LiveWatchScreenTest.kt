/*
 * Robolectric tests of MainActivity's watch screen: the stale-picture badge and scrim, the join
 * that fails, the broadcaster's end notice, blocking a broadcaster, the muted-microphone chip and
 * the recovery cover over repeated outages. Most tests drive the activity's callbacks directly
 * (joinStream, onWatchedState, onWatchLost, onWatchPicture, frameAge) and step the main looper's
 * clock with idleFor. Two tests run a real stream instead. offerNearby plants scan results, the
 * DialableAdapter shadow captures the RFCOMM listener the receiver opens, and
 * goLiveToTheWatchScreen connects a BluetoothVideoSender to it through that listener's shadow
 * streams. Global switches and the block list are reset after each test.
 */
package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSurfaceView

/** The watch screen of MainActivity: the stale-picture badge over a stream whose frames stop. */
@RunWith(RobolectricTestRunner::class)
class LiveWatchScreenTest {
    /**
     * The test application context, used for string lookups, the remote-device address and the
     * sender's connect call.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Installed before each test, because the activity and AndroidNodeIdentityStore reach the
     * keystore when they start.
     */
    @Before
    fun keyStore() = TestAndroidKeyStore.install()

    /**
     * Runs after each test so that catalog features and the H.264 override, which are global
     * objects, carry nothing into the next test in the same JVM.
     */
    @After
    fun resetFeatures() {
        FeatureCatalog.clearForTest()
        VideoCodecSwitches.h264Override = null
        // A broadcaster blocked here is this process's own identity: the next test's joins are let in.
        BlockedPeople.reset(app)
    }

    /** A phone at [address] offering stream [token] from node [prefix], as the browser's scan hears it. */
    private fun offerNearby(address: String, prefix: ByteArray, token: Int) {
        // Writes a fake advertisement into the shadow BLE scanner, where the stream browser's scan
        // picks it up as if the phone at [address] were on the air.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The control service UUID is written least-significant half first in little-endian order,
        // so the 16 bytes are the UUID's usual byte order reversed.
        val service = BleL2capControlProtocol.SERVICE_UUID
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        // The offer carries CLASSIC_OFFER, so the receiver listens over RFCOMM, which
        // DialableAdapter can capture.
        val data = DiscoveryAnnouncementCodec.encode(DiscoveryAnnouncement(prefix, CLASSIC_OFFER, 0x01, token, 0, 0))
        val bytes = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), -1, -1) + data
        // The added result has an RSSI of -50 and a timestamp of 0; a scan that starts later still
        // receives it.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), -50, 0L))
    }

    /** The main screen, on a phone that decodes the H.264 test stream. */
    private fun launchDecodingH264(): MainActivity {
        // Forces the H.264 codec on and registers a 640×480 decoder before the activity starts, so
        // the watch screen's receiver can decode what the sender encodes.
        VideoCodecSwitches.h264Override = true
        H264TestStream.registerDecoder(640, 480)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** This phone's broadcaster dials the listener of the receiver that [join] opens and goes live (H.264). */
    private fun goLiveToTheWatchScreen(join: () -> Unit): BluetoothVideoSender {
        // listens is a static queue shared by every test, so sockets captured earlier are cleared
        // first and the poll below sees only the listener that [join] opens.
        DialableAdapter.listens.clear()
        join()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // Waits until the receiver opens its listener, then makes the shadow accept a connection
        // from the fixed device. The shadow of the accepted socket supplies the two streams the
        // sender uses as its link.
        val link = shadowOf(shadowOf(until { DialableAdapter.listens.poll() }).deviceConnected(device))
        // The sender identifies itself with the first 6 bytes of this process's own node id, so
        // the broadcaster the watch screen sees is this phone's identity.
        return BluetoothVideoSender(8, {}, {}, {}, {}, { 0 }, false, false, {}).apply {
            connect(
                app, device, VideoCodec("H.264", "video/avc", 4, "c2.android.avc.encoder", false, false, null, emptySet(), null),
                VideoSettings(VideoResolution(640, 480, "480p"), 15, 1_000_000, 200), BluetoothTransportOption.CLASSIC_RFCOMM, 0,
                AndroidNodeIdentityStore().getOrCreate().nodeId.toByteArray().copyOf(6), false, BlePhyPreference.entries.first(),
                false, false, VideoStreamIoConfig(), null, null, null,
                { WifiNativeConnection(link.outputStreamSink, link.inputStreamFeeder, {}, "test") }, {},
            )
        }
    }

    @Test
    fun theStaleBadgeShowsWhenFramesStopAndClearsOnTheNextFrame() {
        // ViewerFrameAgeSettings.EXTRA_ENABLED in the launch intent turns on picture-age tracking
        // for this activity.
        val activity = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(ViewerFrameAgeSettings.EXTRA_ENABLED, true),
        ).setup().get()
        // The offer has FLAG_STREAM_AVAILABLE alone, with no classic flag, and token 7 from an
        // all-zero node prefix. The join is expected to stop early, so the transport does not
        // matter here.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val offer = DiscoveryAnnouncement(ByteArray(6), DiscoveryAnnouncement.FLAG_STREAM_AVAILABLE, 0x01, 7, 0, 0)
        // Robolectric's SurfaceView holds no surface, so the join stops at the receiver, after the
        // watch screen and its picture-age tracking are up.
        runCatching { activity.joinStream(BleL2capPeer(device, "Someone", offer)) }
        // What the stream's receiver reports: the link is up and a picture was put on screen.
        activity.frameAge.onLinkStarted()
        // The frame-age clock starts at this presented frame, and the idle periods below are
        // measured from it.
        activity.frameAge.onFramePresented()
        val badge = activity.findViewById<TextView>(R.id.viewerStaleBadge)
        // After 300 ms without a frame the picture does not yet count as stale, so the badge stays
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.GONE, badge.visibility)

        // About 5.3 s after the last frame, the badge and scrim are expected to be showing, with
        // the stalled text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals(app.getString(R.string.watch_status_stalled), badge.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewerStaleScrim).visibility)

        // The next frame hides the badge and scrim at once, with no idling of the looper in
        // between.
        activity.frameAge.onFramePresented()
        assertEquals(View.GONE, badge.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.viewerStaleScrim).visibility)
    }

    /**
     * LendingSurfaceView gives the holder a Surface, so this join gets past the point where the
     * first test stopped.
     */
    @Test
    @Config(shadows = [LendingSurfaceView::class])
    fun aJoinToAVanishedStreamEndsInCouldntJoinWithTryAgain() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val offer = DiscoveryAnnouncement(ByteArray(6), DiscoveryAnnouncement.FLAG_STREAM_AVAILABLE, 0x01, 7, 0, 0)
        // There is no DialableAdapter shadow and no scan result, so nothing ever connects to the
        // receiver.
        activity.joinStream(BleL2capPeer(device, "Someone", offer))
        // No broadcaster answers within the join wait, and the stream is no longer listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals("Couldn't join the stream.", activity.findViewById<TextView>(R.id.receiverWaitingText).text.toString())
        // In the failed-join state, the first child of liveControls is expected to be the Try
        // again button.
        val tryAgain = activity.findViewById<ViewGroup>(R.id.liveControls).getChildAt(0) as Button
        assertEquals(app.getString(R.string.stream_join_try_again), tryAgain.text.toString())
    }

    @Test
    fun theBroadcastersEndShowsANoticeAndLeaveReturnsToTheBrowser() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No stream is joined; the test shows the playback screen and sends the ENDED state by
        // hand.
        activity.showScreen(AppScreen.PLAYBACK)
        activity.onWatchedState(StreamLifecycleState.ENDED)
        val notice = activity.findViewById<TextView>(R.id.receiverWaitingText)
        assertTrue(notice.isShown)
        assertEquals(app.getString(R.string.audio_live_listen_state_ended), notice.text.toString())
        // After the end, the first live control is the Leave button. Clicking it is expected to go
        // back to the browser.
        val leave = activity.findViewById<ViewGroup>(R.id.liveControls).getChildAt(0)
        assertEquals(app.getString(R.string.audio_live_listen_stop), (leave as Button).text.toString())
        leave.performClick()
        assertEquals(AppScreen.RECEIVER_BROWSER, activity.currentScreen)
    }

    @Test
    @Config(shadows = [LendingSurfaceView::class, DialableAdapter::class])
    fun aBlockedBroadcastersStreamLeavesTheBrowserAndAnotherBroadcastersStays() {
        // Two offers are planted. The one at 44:01 comes from this process's own node prefix,
        // which is also the identity goLiveToTheWatchScreen's sender uses. The one at 44:02 comes
        // from a different prefix filled with 9s.
        offerNearby("00:11:22:33:44:01", AndroidNodeIdentityStore().getOrCreate().nodeId.toByteArray().copyOf(6), 7)
        offerNearby("00:11:22:33:44:02", ByteArray(6) { 9 }, 8)
        // The activity starts after both scan results are planted, so the browser's first scan
        // already hears them.
        val activity = launchDecodingH264()
        activity.findViewById<View>(R.id.streamModeButton).performClick()
        val list = activity.findViewById<ListView>(R.id.streamList)
        // Reads the titles of the stream list's rows. The device address appears in each title, so
        // rows can be matched by address.
        fun rows() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as ListRow).title }
        // Waits until both offers are listed before one of them is joined.
        until { rows().takeIf { it.size == 2 } }
        // Joins the row of the 44:01 offer, the one whose broadcaster this phone's sender will
        // stand in for.
        val live = goLiveToTheWatchScreen { list.performItemClick(null, rows().indexOfFirst { "44:01" in it }, 0) }
        // The broadcaster authenticated: Block beside Leave, then its confirm.
        val controls = activity.findViewById<ViewGroup>(R.id.liveControls)
        // Child 1 of liveControls exists only once the broadcaster has authenticated. The until
        // waits for it to appear before clicking Block.
        until { controls.getChildAt(1) }.performClick()
        until { ShadowDialog.getLatestDialog() as? AlertDialog }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Blocking leaves the watch screen; the test waits for the return to the stream browser.
        until { activity.currentScreen.takeIf { it == AppScreen.RECEIVER_BROWSER } }
        // Only one row is left, the other broadcaster's. The blocked broadcaster's offer has been
        // dropped from the list.
        assertEquals(listOf(true), rows().map { "44:02" in it })
        // Closes the sender so its connection does not outlive the test.
        live.close()
    }

    @Test
    @Config(shadows = [LendingSurfaceView::class, DialableAdapter::class])
    fun afterTheBroadcasterEndsTheWatchScreenKeepsTheEndNoticeInTheAppsLanguage() {
        // Same setup as the blocking test, except that the join is made straight through
        // joinStream with a classic offer rather than a browser row.
        val activity = launchDecodingH264()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val live = goLiveToTheWatchScreen {
            activity.joinStream(BleL2capPeer(device, "Someone", DiscoveryAnnouncement(ByteArray(6), CLASSIC_OFFER, 0x01, 7, 0, 0)))
        }
        // The broadcaster authenticated (Block beside Leave), it ends the stream.
        until { activity.findViewById<ViewGroup>(R.id.liveControls).getChildAt(1) }
        // The broadcaster side ends the stream over the live link.
        live.endStream()
        // The receiver has stopped: each line it reported reached the screen before.
        until { shadowOf(app).nextStoppedService }
        // The expected text is the Portuguese form of the end notice, matching the app's own
        // language that the test name refers to.
        assertEquals("A transmissão terminou", activity.findViewById<TextView>(R.id.receiverWaitingText).text.toString())
    }

    private companion object {
        /** A stream offered over classic Bluetooth, whose listener the host's socket shadows can dial. */
        const val CLASSIC_OFFER = DiscoveryAnnouncement.FLAG_STREAM_AVAILABLE or DiscoveryAnnouncement.FLAG_CLASSIC_TRANSPORT
    }

    /** The host's adapter, handing a broadcaster here the RFCOMM listener the watch screen's receiver opens. */
    @Implements(BluetoothAdapter::class)
    class DialableAdapter : ShadowBluetoothAdapter() {
        /**
         * Calls the normal shadow, then records the listener it returns, so the test can dial the
         * receiver that opened it.
         */
        @Implementation
        override fun listenUsingInsecureRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
            super.listenUsingInsecureRfcommWithServiceRecord(name, uuid).also(listens::add)

        companion object {
            // Static, so that both the shadow instance and the test code reach the same queue.
            // poll returns null while it is empty, which keeps the polling until waiting.
            val listens = LinkedBlockingQueue<BluetoothServerSocket>()
        }
    }

    /** A SurfaceView whose holder lends a Surface, as a phone's does (Robolectric's lends none). */
    @Implements(SurfaceView::class)
    class LendingSurfaceView : ShadowSurfaceView() {
        /**
         * One Surface per shadowed view, so repeated getHolder calls all return the same Surface.
         */
        private val lent = Surface(SurfaceTexture(false))

        @Implementation
        override fun getHolder(): SurfaceHolder = object : SurfaceHolder by fakeSurfaceHolder {
            override fun getSurface(): Surface = lent
        }
    }

    @Test
    fun theSourcesMutedMicrophoneShowsOnTheWatchScreenUntilItPauses() {
        // The live-media-state feature's benchmark extra in the launch intent switches the chip on
        // for this activity.
        val activity = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(ViewerFeatures.liveMediaState.benchmarkExtra, true),
        ).setup().get()
        val chip = activity.findViewById<TextView>(R.id.liveMediaStateChip)
        // The state is sent straight to the activity, with no stream joined.
        activity.onWatchedState(StreamLifecycleState.LIVE_MUTED)
        assertEquals(View.VISIBLE, chip.visibility)
        assertEquals(app.getString(R.string.watch_state_muted), chip.text.toString())
        // A paused picture carries no microphone notice.
        activity.onWatchedState(StreamLifecycleState.PAUSED)
        assertEquals(View.GONE, chip.visibility)
    }

    @Test
    fun aRepeatedOutageHoldsTheRecoveryCoverUnderTheCapacityNoticeThatFits() {
        // Drives the recovery cover by hand through onWatchLost and onWatchPicture, without
        // joining a stream.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // Watched through one relay, which withdrew the route.
        val relayed = BleL2capPeer(device, "Someone", DiscoveryAnnouncement(ByteArray(6), DiscoveryAnnouncement.FLAG_STREAM_AVAILABLE, 0x01, 7, 1, 0))
        val cover = activity.findViewById<View>(R.id.receiverWaitingOverlay)
        val notice = activity.findViewById<TextView>(R.id.receiverWaitingText)
        // withdrawn = true selects the relay-unstable text rather than the plain reconnecting
        // text.
        activity.onWatchLost(relayed, withdrawn = true)
        assertEquals(View.VISIBLE, cover.visibility)
        assertEquals("The relay connection became unstable. Finding another route...", notice.text.toString())
        // The notice fades in after a short delay.
        assertEquals(0f, notice.alpha)
        // After 800 ms of looper time the fade-in has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals(1f, notice.alpha)
        // A first outage releases the cover with the picture.
        activity.onWatchPicture()
        assertEquals(View.GONE, cover.visibility)

        // A second one soon after holds it a while over the returned picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // withdrawn = false gives the generic reconnecting notice.
        activity.onWatchLost(relayed, withdrawn = false)
        assertEquals(app.getString(R.string.watch_reconnecting), notice.text.toString())
        activity.onWatchPicture()
        assertEquals(View.VISIBLE, cover.visibility)
        // Once the repeat hold plus a 100 ms margin has passed, the held cover is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ReceiverRecoveryNoticePolicy.REPEAT_HOLD_MS + 100))
        assertEquals(View.GONE, cover.visibility)
    }
}
