package com.example.bluetoothtest

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.time.Duration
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
import org.robolectric.shadows.ShadowSurfaceView

/** The watch screen of MainActivity: the stale-picture badge over a stream whose frames stop. */
@RunWith(RobolectricTestRunner::class)
class LiveWatchScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun keyStore() = TestAndroidKeyStore.install()

    @After
    fun resetFeatures() = FeatureCatalog.clearForTest()

    @Test
    fun theStaleBadgeShowsWhenFramesStopAndClearsOnTheNextFrame() {
        val activity = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(ViewerFrameAgeSettings.EXTRA_ENABLED, true),
        ).setup().get()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val offer = DiscoveryAnnouncement(ByteArray(6), DiscoveryAnnouncement.FLAG_STREAM_AVAILABLE, 0x01, 7, 0, 0)
        // Robolectric's SurfaceView holds no surface, so the join stops at the receiver, after the
        // watch screen and its picture-age tracking are up.
        runCatching { activity.joinStream(BleL2capPeer(device, "Someone", offer)) }
        // What the stream's receiver reports: the link is up and a picture was put on screen.
        activity.frameAge.onLinkStarted()
        activity.frameAge.onFramePresented()
        val badge = activity.findViewById<TextView>(R.id.viewerStaleBadge)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.GONE, badge.visibility)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals(app.getString(R.string.watch_status_stalled), badge.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewerStaleScrim).visibility)

        activity.frameAge.onFramePresented()
        assertEquals(View.GONE, badge.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.viewerStaleScrim).visibility)
    }

    @Test
    @Config(shadows = [LendingSurfaceView::class])
    fun aJoinToAVanishedStreamEndsInCouldntJoinWithTryAgain() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val offer = DiscoveryAnnouncement(ByteArray(6), DiscoveryAnnouncement.FLAG_STREAM_AVAILABLE, 0x01, 7, 0, 0)
        activity.joinStream(BleL2capPeer(device, "Someone", offer))
        // No broadcaster answers within the join wait, and the stream is no longer listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals("Couldn't join the stream.", activity.findViewById<TextView>(R.id.receiverWaitingText).text.toString())
        val tryAgain = activity.findViewById<ViewGroup>(R.id.liveControls).getChildAt(0) as Button
        assertEquals(app.getString(R.string.stream_join_try_again), tryAgain.text.toString())
    }

    @Test
    fun theBroadcastersEndShowsANoticeAndLeaveReturnsToTheBrowser() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.showScreen(AppScreen.PLAYBACK)
        activity.onWatchedState(StreamLifecycleState.ENDED)
        val notice = activity.findViewById<TextView>(R.id.receiverWaitingText)
        assertTrue(notice.isShown)
        assertEquals(app.getString(R.string.audio_live_listen_state_ended), notice.text.toString())
        val leave = activity.findViewById<ViewGroup>(R.id.liveControls).getChildAt(0)
        assertEquals(app.getString(R.string.audio_live_listen_stop), (leave as Button).text.toString())
        leave.performClick()
        assertEquals(AppScreen.RECEIVER_BROWSER, activity.currentScreen)
    }

    /** A SurfaceView whose holder lends a Surface, as a phone's does (Robolectric's lends none). */
    @Implements(SurfaceView::class)
    class LendingSurfaceView : ShadowSurfaceView() {
        private val lent = Surface(SurfaceTexture(false))

        @Implementation
        override fun getHolder(): SurfaceHolder = object : SurfaceHolder by fakeSurfaceHolder {
            override fun getSurface(): Surface = lent
        }
    }

    @Test
    fun theSourcesMutedMicrophoneShowsOnTheWatchScreenUntilItPauses() {
        val activity = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(ViewerFeatures.liveMediaState.benchmarkExtra, true),
        ).setup().get()
        val chip = activity.findViewById<TextView>(R.id.liveMediaStateChip)
        activity.onWatchedState(StreamLifecycleState.LIVE_MUTED)
        assertEquals(View.VISIBLE, chip.visibility)
        assertEquals(app.getString(R.string.watch_state_muted), chip.text.toString())
        // A paused picture carries no microphone notice.
        activity.onWatchedState(StreamLifecycleState.PAUSED)
        assertEquals(View.GONE, chip.visibility)
    }

    @Test
    fun aRepeatedOutageHoldsTheRecoveryCoverUnderTheCapacityNoticeThatFits() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // Watched through one relay, which withdrew the route.
        val relayed = BleL2capPeer(device, "Someone", DiscoveryAnnouncement(ByteArray(6), DiscoveryAnnouncement.FLAG_STREAM_AVAILABLE, 0x01, 7, 1, 0))
        val cover = activity.findViewById<View>(R.id.receiverWaitingOverlay)
        val notice = activity.findViewById<TextView>(R.id.receiverWaitingText)
        activity.onWatchLost(relayed, withdrawn = true)
        assertEquals(View.VISIBLE, cover.visibility)
        assertEquals("The relay connection became unstable. Finding another route...", notice.text.toString())
        // The notice fades in after a short delay.
        assertEquals(0f, notice.alpha)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals(1f, notice.alpha)
        // A first outage releases the cover with the picture.
        activity.onWatchPicture()
        assertEquals(View.GONE, cover.visibility)

        // A second one soon after holds it a while over the returned picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        activity.onWatchLost(relayed, withdrawn = false)
        assertEquals(app.getString(R.string.watch_reconnecting), notice.text.toString())
        activity.onWatchPicture()
        assertEquals(View.VISIBLE, cover.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ReceiverRecoveryNoticePolicy.REPEAT_HOLD_MS + 100))
        assertEquals(View.GONE, cover.visibility)
    }
}
