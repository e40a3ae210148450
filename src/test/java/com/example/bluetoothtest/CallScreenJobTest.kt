package com.example.bluetoothtest

import android.app.NotificationManager
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel.VP9Level41
import android.media.MediaCodecInfo.CodecProfileLevel.VP9Profile0
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
import kotlin.concurrent.thread

/** The main screen as the called phone; the calling phone is a second call engine on loopback. */
@RunWith(RobolectricTestRunner::class)
class CallScreenJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val caller = PrivateCallEngineTest.Screen()
    private val ana = PrivateCallEngineTest.identity()

    init {
        // The keystore's at-rest key stands in for a fixed one: the host has no Android keystore.
        RecentCalls.cipher = { AesGcmAtRestCipher { ByteArray(32) { 5 } } }
        TestAndroidKeyStore.install()
        DebugTunables.callRingTimeout = true
    }

    @After
    fun reset() {
        TestAndroidKeyStore.uninstall()
        RelayedCallsFeature.enabled = false
    }

    private companion object {
        const val VP9 = "c2.test.vp9.decoder"
    }

    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The screen (launched with [extras]) takes a call of [type] from a phone named [label] and rings. */
    private fun ring(vararg extras: String, type: CallType = CallType.VOICE, label: String = "Ana"): Pair<MainActivity, AndroidPrivateVideoCall> {
        val intent = Intent(app, MainActivity::class.java)
        extras.forEach { intent.putExtra(it, true) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            val socket = server.accept()
            server.close()
            activity.answerCallLink(socket.getInputStream(), socket.getOutputStream(), socket, label)
        }
        val socket = Socket(server.inetAddress, server.localPort)
        val (link, endToEnd) = PrivateCallEngineTest.dialLink(socket.getInputStream(), socket.getOutputStream(), ana)
        val call = AndroidPrivateVideoCall.dial(
            link, endToEnd, socket,
            VoiceCallNegotiation.outgoing(true, type), BluetoothTransportOption.CLASSIC_RFCOMM, caller,
        )
        until("ringing") { activity.privateCallPhase == PrivateCallPhase.INCOMING_RINGING }
        assertTrue(activity.findViewById<android.view.View>(R.id.incomingCallControls).isShown)
        return activity to call
    }

    @Test(timeout = 60_000)
    fun answeredCallRunsUntilThePeerHangsUpAndIsRecorded() {
        val (activity, call) = ring()
        activity.findViewById<android.view.View>(R.id.acceptCallButton).performClick()
        caller.awaitPhase(PrivateCallPhase.ACTIVE)
        until("active") { activity.privateCallPhase == PrivateCallPhase.ACTIVE }
        call.hangUp()
        until("ended") { activity.privateCall == null }
        assertTrue(activity.findViewById<android.view.View>(R.id.callsTabScreen).isShown)
        val recent = RecentCalls.load(app).first()
        assertEquals(CallResult.ANSWERED to CallDirection.INCOMING, recent.result to recent.direction)
        // The row is named by the identity the caller proved in the handshake.
        assertEquals(IdentityFingerprint.of(ana).hex, recent.fingerprintHex)
        // Ana is no contact: the recent calls offer to block or report her.
        val follow = activity.findViewById<android.widget.LinearLayout>(R.id.homeRecentList).getChildAt(2) as android.widget.TextView
        assertEquals(app.getString(R.string.recent_stranger_actions), follow.text.toString())
    }

    @Test(timeout = 60_000)
    fun aPairedPersonInTheCallsTabIsCalledAndAnswers() {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(device).setName("Ben")
        shadowOf(device).setType(android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.showTab(MainTab.CALLS)
        val list = activity.findViewById<android.widget.ListView>(R.id.callPeerList)
        val row = list.adapter.getView(0, null, list)
        assertEquals("Ben", row.findViewById<android.widget.TextView>(R.id.personName).text.toString())
        row.findViewById<android.view.View>(R.id.personVideoButton).performClick()

        // Ben's phone: the far end of the RFCOMM socket the call opened.
        val far = shadowOf(device.createRfcommSocketToServiceRecord(ClassicTransport.APP_SERVICE.serviceUuid))
        val ben = PrivateCallEngineTest.Screen()
        val (link, endToEnd) = PrivateCallEngineTest.answerLink(far.outputStreamSink, far.inputStreamFeeder)
        val call = AndroidPrivateVideoCall.incoming(
            link, endToEnd, {}, VoiceCallNegotiation.incoming(true),
            BluetoothTransportOption.CLASSIC_RFCOMM, ben,
        )
        assertEquals(CallType.VIDEO, call.negotiation.localType)
        until("ringing") { activity.privateCallPhase == PrivateCallPhase.OUTGOING_RINGING }
        call.answer()
        until("active") { activity.privateCallPhase == PrivateCallPhase.ACTIVE }
        activity.findViewById<android.view.View>(R.id.endCallButton).performClick()
        assertEquals("Peer's phone ended the call", ben.awaitEnd())
    }

    @Test(timeout = 60_000)
    fun notificationDeclineEndsTheRingingCallOnBothPhones() {
        val (activity, _) = ring()
        app.sendBroadcast(
            Intent(CallNotificationActions.BROADCAST_ACTION).setPackage(app.packageName)
                .putExtra(CallNotificationActions.EXTRA_ACTION, CallNotificationActions.DECLINE)
                .putExtra(CallNotificationActions.EXTRA_TOKEN, CallNotificationActions.token),
        )
        until("declined") { caller.ended.isNotEmpty() && activity.privateCall == null }
        assertEquals("Call declined", caller.ended.poll())
    }

    @Test(timeout = 60_000)
    fun unansweredCallRingsOutAsAMissedCallNotification() {
        val (activity, _) = ring()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CallRingTimeout.CALLEE_MS + 2_000))
        until("missed") { activity.privateCall == null }
        val shown = app.getSystemService(NotificationManager::class.java).activeNotifications
        assertTrue(shown.any { it.notification.extras.getCharSequence("android.text") == app.getString(R.string.missed_call_from, "Ana") })
    }

    @Test(timeout = 60_000)
    fun pushToTalkOpensTheMicrophoneOnlyWhileHeld() {
        val (activity, call) = ring(IntercomFeatureSettings.EXTRA_PTT_MODE, IntercomFeatureSettings.EXTRA_VOICE_CALLS)
        activity.answerIncomingCall()
        caller.awaitPhase(PrivateCallPhase.ACTIVE)
        until("muted at start") { activity.privateCall?.microphoneMuted == true }
        assertTrue(activity.onPrivateCallPushToTalk(true, "touch"))
        until("open while held") { activity.privateCall?.microphoneMuted == false }
        activity.onPrivateCallPushToTalk(false, "touch")
        until("muted on release") { activity.privateCall?.microphoneMuted == true }
        until("peer told") { caller.media.count { it == PrivateCallSignal.MICROPHONE_MUTED } == 2 }
        assertEquals(PrivateCallSignal.MICROPHONE_UNMUTED, caller.media.filter { it.name.startsWith("MIC") }[1])
        call.hangUp()
    }

    @Test(timeout = 60_000)
    fun aRelayRequestOnTheCallListenerIsAnsweredByTheRelayedCallsDuty() {
        val intent = Intent(app, MainActivity::class.java).putExtra(RelayedCallsFeature.EXTRA, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            val socket = server.accept()
            server.close()
            activity.answerCallLink(socket.getInputStream(), socket.getOutputStream(), socket, "Ana")
        }
        val socket = Socket(server.inetAddress, server.localPort)
        val caps = LocalNodeCapabilities.forTransport(BluetoothTransportOption.CLASSIC_RFCOMM)
        val link = SecureBluetoothHandshake.initiate(socket.getInputStream(), socket.getOutputStream(), ana, caps, buildTag = null)
        // The listener's handshake says it takes relay setup.
        assertTrue(RelayedCalls.linkUnderstandsSetup(link.peerCapabilities))
        val setupId = RelaySetupCodec.newSetupId()
        RelaySetupExchange.writeMessage(link, RelaySetupMessage.Setup(ByteArray(6) { 3 }, 1, 10_000, setupId))
        // No route to that phone: the duty refuses at once, bound to the request, not left to time out.
        val reply = RelaySetupExchange.awaitReply(link, setupId, 10_000) { socket.close() }
        assertTrue(reply is RelaySetupMessage.Fail)
    }

    @Test(timeout = 60_000)
    fun aCallOnTheCocListenerRingsOverBleL2cap() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The host's L2CAP server socket stands for the CoC lease (its PSM can't be advertised here).
        val adapter = app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter
        val server = adapter.listenUsingInsecureL2capChannel()
        activity.acceptCalls(server::accept, BluetoothTransportOption.BLE_L2CAP)
        val socket = shadowOf(shadowOf(server).deviceConnected(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")))
        val (link, endToEnd) = PrivateCallEngineTest.dialLink(socket.outputStreamSink, socket.inputStreamFeeder, ana)
        // The listener answered as an L2CAP link, so relay setup over it isn't turned away as classic.
        assertEquals(BluetoothTransportOption.BLE_L2CAP.capabilityMask, link.peerCapabilities.transportMask)
        val call = AndroidPrivateVideoCall.dial(
            link, endToEnd, link,
            VoiceCallNegotiation.outgoing(true, CallType.VOICE), BluetoothTransportOption.BLE_L2CAP, caller,
        )
        until("ringing") { activity.privateCallPhase == PrivateCallPhase.INCOMING_RINGING }
        call.hangUp()
    }

    @Test(timeout = 60_000)
    @Config(shadows = [ShownSurfaceView::class])
    fun theirVideoReachesTheRemoteViewAndTheirCameraBackOnAsksThemForAKeyFrame() {
        val decoded = AtomicInteger()
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, 1920, 1080)).setIsEncoder(false)
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = VP9Profile0; level = VP9Level41 }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(VP9).setIsEncoder(false).setCapabilities(caps).build())
        ShadowMediaCodec.addDecoder(VP9, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> decoded.incrementAndGet(); output.put(input) })
        val (activity, call) = ring(type = CallType.VIDEO)
        activity.answerIncomingCall()
        caller.awaitPhase(PrivateCallPhase.ACTIVE)
        until("active") { activity.privateCallPhase == PrivateCallPhase.ACTIVE }
        var frame = 0L
        until("decoded") { call.sendMedia(StreamProtocol.Packet(0x02, frame++ * 66_000, ByteArray(500) { 7 })) && decoded.get() > 0 }
        assertTrue(activity.findViewById<android.view.View>(R.id.callRemotePreview).isShown)
        // A quiet spell during video fades the controls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(android.view.View.INVISIBLE, activity.findViewById<android.view.View>(R.id.endCallButton).visibility)
        call.sendCameraState(false)
        until("camera off") { activity.findViewById<android.view.View>(R.id.callRemoteCameraOff).isShown }
        call.sendCameraState(true)
        until("key frame asked") { caller.keyFrameRequests.poll() != null }
        assertEquals(PrivateCallPhase.ACTIVE, call.state.phase)
        call.hangUp()
    }

    @Test(timeout = 60_000)
    fun aVideoCallAnsweredWithTheCameraOffTellsThePeerAndTheCameraButtonTurnsItOn() {
        val (activity, call) = ring(type = CallType.VIDEO, label = "")
        // An unnamed caller reads as their short id; a video call shows no voice panel.
        val name = activity.findViewById<android.widget.TextView>(R.id.callPartyName).text.toString()
        assertEquals("Nearby phone · " + IdentityFingerprint.of(ana).nodePrefixHex.take(8), name)
        assertFalse(activity.findViewById<android.view.View>(R.id.callVoicePanel).isShown)
        val camera = activity.findViewById<android.view.View>(R.id.callCameraButton)
        camera.performClick()
        activity.findViewById<android.view.View>(R.id.acceptCallButton).performClick()
        caller.awaitPhase(PrivateCallPhase.ACTIVE)
        until("camera off told") { PrivateCallSignal.CAMERA_OFF in caller.media }
        until("active") { activity.privateCallPhase == PrivateCallPhase.ACTIVE }
        assertEquals(CallType.VOICE, activity.privateCall?.negotiation?.localType)
        camera.performClick()
        until("camera on told") { PrivateCallSignal.CAMERA_ON in caller.media }
        call.hangUp()
    }

    /** Robolectric's SurfaceView holds no surface: this one lends a texture's while the view is shown, as Android does. */
    @Implements(android.view.SurfaceView::class)
    class ShownSurfaceView : ShadowSurfaceView() {
        private val lent by lazy { Surface(SurfaceTexture(false)) }
        private val holder = object : FakeSurfaceHolder() {
            override fun getSurface(): Surface? = if (realView.isShown) lent else null
        }

        @Implementation
        override fun getHolder(): SurfaceHolder = holder
    }

    @Test(timeout = 60_000)
    fun withACallUpTheLanguageRowWarnsInsteadOfOpeningThePicker() {
        val (activity, call) = ring()
        // A new language would recreate the screen, and its end hangs the call up.
        activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.mainNav).selectedItemId = R.id.navSettings
        activity.findViewById<android.view.View>(R.id.settingsRowLanguage).performClick()
        assertEquals(app.getString(R.string.settings_language_session_active), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // The debug Bluetooth restart is refused for the same reason (where the SDK lets it run at all).
        assertEquals("call", BluetoothRestart.busyProbe?.invoke())
        call.hangUp()
    }

    @Test
    fun theCallScreenWaitsForTheirVideoAndShowsTheSelfViewWhileTheCameraRuns() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun <T : android.view.View> v(id: Int) = activity.findViewById<T>(id)
        val ui = CallScreenController(
            v(R.id.callScreen), v(R.id.callRemoteContainer), v(R.id.callRemoteCameraOff), v(R.id.callRemoteStateText),
            v(R.id.callLocalContainer), v(R.id.callLocalViewfinder), v(R.id.callLocalRawPreview), v(R.id.callTopBar),
            v(R.id.callInfoButton), v(R.id.callProfileText), listOf(v(R.id.endCallButton)),
        )
        val state = v<android.widget.TextView>(R.id.callRemoteStateText)
        ui.setMediaPhase(true)
        assertEquals(app.getString(R.string.call_remote_video_connecting), state.text.toString())
        ui.onRemoteFrame(System.nanoTime())
        assertEquals(android.view.View.GONE, state.visibility)
        // Their camera back on: the last frame is old, the screen waits for a fresh one.
        ui.setRemoteCameraEnabled(false)
        ui.setRemoteCameraEnabled(true)
        assertEquals(android.view.View.VISIBLE, state.visibility)
        ui.setLocalPreview(CallScreenController.LocalPreview.CAMERA, VideoScaleMode.FILL)
        assertEquals(android.view.View.VISIBLE, v<android.view.View>(R.id.callLocalContainer).visibility)
        assertTrue(ui.remoteLarge)
        ui.setLocalPreview(CallScreenController.LocalPreview.NONE, VideoScaleMode.FILL)
        assertEquals(android.view.View.GONE, v<android.view.View>(R.id.callLocalContainer).visibility)
    }
}
