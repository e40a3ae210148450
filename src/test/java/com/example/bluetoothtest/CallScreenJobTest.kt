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
        IdentityVerification.clearForWipe()
        SocketPerPhone.sockets.clear()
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

    /** The screen (launched with [extras], or [into]) takes a call of [type] from a phone named [label] and rings. */
    private fun ring(vararg extras: String, type: CallType = CallType.VOICE, label: String = "Ana", into: MainActivity? = null): Pair<MainActivity, AndroidPrivateVideoCall> {
        val intent = Intent(app, MainActivity::class.java)
        extras.forEach { intent.putExtra(it, true) }
        val activity = into ?: Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val call = dialIn(activity, type, label)
        until("ringing") { activity.privateCallPhase == PrivateCallPhase.INCOMING_RINGING }
        assertTrue(activity.findViewById<android.view.View>(R.id.incomingCallControls).isShown)
        return activity to call
    }

    /** Ana's call of [type] to the call listener of [activity], over a loopback socket, from a phone named [label]. */
    private fun dialIn(activity: MainActivity, type: CallType = CallType.VOICE, label: String = "Ana"): AndroidPrivateVideoCall {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            val socket = server.accept()
            server.close()
            activity.answerCallLink(socket.getInputStream(), socket.getOutputStream(), socket, label)
        }
        val socket = Socket(server.inetAddress, server.localPort)
        val (link, endToEnd) = PrivateCallEngineTest.dialLink(socket.getInputStream(), socket.getOutputStream(), ana)
        return AndroidPrivateVideoCall.dial(
            link, endToEnd, socket,
            VoiceCallNegotiation.outgoing(true, type), BluetoothTransportOption.CLASSIC_RFCOMM, caller,
        )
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
    fun aMediaFailureOnThisPhoneEndsTheCallOnBothPhones() {
        val (activity, call) = ring()
        activity.answerIncomingCall()
        caller.awaitPhase(PrivateCallPhase.ACTIVE)
        // Ana's audio comes without its Opus header: this phone's audio decoder cannot start.
        call.sendMedia(StreamProtocol.Packet(StreamProtocol.FLAG_AUDIO, 20_000L, byteArrayOf(1)))
        assertEquals(LivenessHangUp.PEER_MEDIA_FAILURE_MESSAGE, caller.awaitEnd())
        until("ended") { activity.privateCall == null }
        assertEquals(CallResult.ANSWERED, RecentCalls.load(app).first().result)
    }

    private val adapter by lazy { app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter }

    /** Ben's phone, paired (classic), with the Bluetooth grant to reach it. */
    private fun benPhone(): android.bluetooth.BluetoothDevice {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        return adapter.getRemoteDevice("AA:BB:CC:DD:EE:01").also {
            shadowOf(it).setName("Ben")
            shadowOf(it).setType(android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC)
            shadowOf(adapter).setBondedDevices(setOf(it))
        }
    }

    /** Alma's phone, paired beside [ben]'s and listed before it. */
    private fun almaBeside(ben: android.bluetooth.BluetoothDevice) = adapter.getRemoteDevice("AA:BB:CC:DD:EE:06").also {
        shadowOf(it).setName("Alma")
        shadowOf(it).setType(android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(adapter).setBondedDevices(setOf(it, ben))
    }

    /** Taps the video button of the Calls tab's first person. */
    private fun callFirstPerson(activity: MainActivity) {
        activity.showTab(MainTab.CALLS)
        val list = activity.findViewById<android.widget.ListView>(R.id.callPeerList)
        list.adapter.getView(0, null, list).findViewById<android.view.View>(R.id.personVideoButton).performClick()
    }

    /** The far end of the RFCOMM socket a call to [device] opened (the host shares one until reset). */
    private fun farEnd(device: android.bluetooth.BluetoothDevice) =
        shadowOf(device.createRfcommSocketToServiceRecord(ClassicTransport.APP_SERVICE.serviceUuid))

    /**
     * The far end's reads of the shadow socket's pipe, which takes a finished writing thread (the
     * call's sender, stopped by a hang-up before its HANG_UP goes out) for a closed link where a real
     * socket waits: such a read is tried again, for up to 10 s.
     */
    private fun patient(pipe: java.io.InputStream) = object : java.io.FilterInputStream(pipe) {
        override fun read(): Int = again { super.read() }
        override fun read(b: ByteArray, off: Int, len: Int): Int = again { super.read(b, off, len) }
        private fun again(read: () -> Int): Int {
            val deadline = System.currentTimeMillis() + 10_000
            while (true) {
                try {
                    return read()
                } catch (dead: java.io.IOException) {
                    if (dead.message !in setOf("Write end dead", "Pipe broken") || System.currentTimeMillis() > deadline) throw dead
                    Thread.sleep(20)
                }
            }
        }
    }

    /** [device]'s owner [who] takes the call link this screen opened to it: their side of the call. */
    private fun answerAt(device: android.bluetooth.BluetoothDevice, who: SigningIdentity): AndroidPrivateVideoCall {
        val far = farEnd(device)
        val (link, endToEnd) = PrivateCallEngineTest.answerLink(patient(far.outputStreamSink), far.inputStreamFeeder, who)
        return AndroidPrivateVideoCall.incoming(
            link, endToEnd, {}, VoiceCallNegotiation.incoming(true), BluetoothTransportOption.CLASSIC_RFCOMM, PrivateCallEngineTest.Screen(),
        )
    }

    /** [device]'s owner [who] takes the call link and declines: the screen now knows whose phone it is. */
    private fun callAndDecline(activity: MainActivity, device: android.bluetooth.BluetoothDevice, who: SigningIdentity) {
        callFirstPerson(activity)
        answerAt(device, who).hangUp()
        until("declined") { activity.privateCallPhase == PrivateCallPhase.ENDED }
        org.robolectric.shadows.ShadowBluetoothDevice.reset()
    }

    @Test(timeout = 60_000)
    fun aPairedPersonInTheCallsTabIsCalledAndAnswers() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.showTab(MainTab.CALLS)
        assertTrue(activity.findViewById<android.view.View>(R.id.callEmptyView).isShown)
        // Ben's phone is paired while the tab is open: he shows at once, the empty text goes.
        val device = benPhone()
        app.sendBroadcast(Intent(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(android.view.View.GONE, activity.findViewById<android.view.View>(R.id.callEmptyView).visibility)
        val list = activity.findViewById<android.widget.ListView>(R.id.callPeerList)
        assertEquals("Ben", list.adapter.getView(0, null, list).findViewById<android.widget.TextView>(R.id.personName).text.toString())
        callFirstPerson(activity)

        // Ben's phone: the far end of the RFCOMM socket the call opened.
        val far = farEnd(device)
        val ben = PrivateCallEngineTest.Screen()
        val (link, endToEnd) = PrivateCallEngineTest.answerLink(patient(far.outputStreamSink), far.inputStreamFeeder)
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
        // The mute button does not cut a held talk.
        activity.findViewById<android.view.View>(R.id.callMuteButton).performClick()
        assertEquals(false, activity.privateCallMuted)
        activity.onPrivateCallPushToTalk(false, "touch")
        until("muted on release") { activity.privateCall?.microphoneMuted == true }
        until("peer told") { caller.media.count { it == PrivateCallSignal.MICROPHONE_MUTED } == 2 }
        assertEquals(PrivateCallSignal.MICROPHONE_UNMUTED, caller.media.filter { it.name.startsWith("MIC") }[1])
        call.hangUp()
    }

    /** Ana's secure link to the call listener of [activity] (over [transport]), as a caller asking for a relay. */
    private fun relayRequestLink(activity: MainActivity, transport: BluetoothTransportOption): SecureBluetoothSession {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            val socket = server.accept()
            server.close()
            activity.answerCallLink(socket.getInputStream(), socket.getOutputStream(), socket, "Ana", transport)
        }
        val socket = Socket(server.inetAddress, server.localPort)
        val caps = LocalNodeCapabilities.forTransport(transport)
        return SecureBluetoothHandshake.initiate(socket.getInputStream(), socket.getOutputStream(), ana, caps, buildTag = null)
    }

    @Test(timeout = 60_000)
    fun aRelayRequestOnTheCallListenerIsAnsweredByTheRelayedCallsDuty() {
        val intent = Intent(app, MainActivity::class.java).putExtra(RelayedCallsFeature.EXTRA, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val link = relayRequestLink(activity, BluetoothTransportOption.CLASSIC_RFCOMM)
        // The listener's handshake says it takes relay setup.
        assertTrue(RelayedCalls.linkUnderstandsSetup(link.peerCapabilities))
        val setupId = RelaySetupCodec.newSetupId()
        RelaySetupExchange.writeMessage(link, RelaySetupMessage.Setup(ByteArray(6) { 3 }, 1, 10_000, setupId))
        // No route to that phone: the duty refuses at once, bound to the request, not left to time out.
        val reply = RelaySetupExchange.awaitReply(link, setupId, 10_000) { link.close() }
        assertTrue(reply is RelaySetupMessage.Fail)
    }

    @Test(timeout = 60_000)
    fun aRelayRequestForAPhoneInReachIsTakenByTheHelperDuty() {
        shadowOf(adapter).setEnabled(true)
        val intent = Intent(app, MainActivity::class.java)
            .putExtra(RelayedCallsFeature.EXTRA, true).putExtra(CallReachabilityFeature.EXTRA, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(app).grantPermissions(*activity.readinessPermissions().toTypedArray())
        // Ben's phone is in reach of this one and takes relayed calls.
        val ben = adapter.getRemoteDevice("AA:BB:CC:DD:EE:04")
        val offer = DiscoveryAnnouncement(ByteArray(6) { 4 }, 0x41, 3 or RelayedCalls.CONSENT_BIT, 0, 0, 0)
        RelayedCallsRuntime.table!!.observeOffer(BleL2capPeer(ben, "Ben", offer), offer, ben.address)
        activity.relayedCalls!!.refresh()
        val link = relayRequestLink(activity, BluetoothTransportOption.BLE_L2CAP)
        val setupId = RelaySetupCodec.newSetupId()
        RelaySetupExchange.writeMessage(link, RelaySetupMessage.Setup(offer.nodeIdPrefix, 1, 20_000, setupId))
        // The duty takes the request: the relay dials Ben (over BLE, which this host carries no further).
        until("relay dials Ben") { shadowOf(ben).bluetoothGatts.isNotEmpty() }
        // The relay notification's Stop ends it: the caller hears Fail now, not at its deadline.
        app.sendBroadcast(
            Intent(RelayedCallsNotification.ACTION).setPackage(app.packageName)
                .putExtra(RelayedCallsNotification.EXTRA_TOKEN, CallNotificationActions.token),
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(RelaySetupExchange.awaitReply(link, setupId, 5_000) { link.close() } is RelaySetupMessage.Fail)
    }

    @Test(timeout = 60_000)
    fun aFailedDirectDialFallsBackToARelayRouteAndAFailedHelperToTheNext() {
        val device = benPhone()
        val intent = Intent(app, MainActivity::class.java).putExtra(RelayedCallsFeature.EXTRA, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val ben = PrivateCallEngineTest.identity()
        callAndDecline(activity, device, ben)
        // Hana's and Ida's phones, in reach over BLE, help relay calls and reach Ben.
        val helpers = listOf(3, 5).map { n ->
            val phone = adapter.getRemoteDevice("AA:BB:CC:DD:EE:0$n")
            val offer = DiscoveryAnnouncement(ByteArray(6) { (n + 4).toByte() }, 0x43, 3, 0, 0, 0)
            Triple(phone, offer, ReachPage(offer.nodeIdPrefix, 0, 0, 1, listOf(ReachPageEntry(IdentityFingerprint.of(ben).nodeId.toByteArray().copyOf(6), 1, 0, byteArrayOf(9, 9)))))
        }
        val table = RelayedCallsRuntime.table!!
        helpers.forEach { (phone, _, page) -> table.observePage(page, phone.address) }
        // A route is admitted on its second sighting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        helpers.forEach { (phone, offer, page) ->
            table.observePage(page, phone.address)
            table.observeOffer(BleL2capPeer(phone, "Helper", offer), offer, phone.address)
        }

        // Ben's phone is out of classic reach now: the call goes to a helper instead.
        device.createRfcommSocketToServiceRecord(ClassicTransport.APP_SERVICE.serviceUuid).close()
        callFirstPerson(activity)
        val phones = helpers.map { it.first }
        until("dialled through a helper") { phones.any { shadowOf(it).bluetoothGatts.isNotEmpty() } }
        // That helper's phone refuses the link: the call goes on through the other helper.
        val (first, second) = phones.partition { shadowOf(it).bluetoothGatts.isNotEmpty() }.let { it.first.single() to it.second.single() }
        val deadline = System.currentTimeMillis() + 40_000
        while (shadowOf(second).bluetoothGatts.isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "the next helper was not dialled" }
            shadowOf(first).bluetoothGatts.forEach { shadowOf(it).gattCallback?.onConnectionStateChange(it, 5, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test(timeout = 60_000)
    fun aSilentPhoneIsCutOffAtTheSetupDeadlineAndALaterCallStillRings() {
        val device = benPhone()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        callFirstPerson(activity)
        // Ben's phone takes the link but never answers the secure handshake.
        val far = farEnd(device)
        until("hello sent") { far.outputStreamSink.available() > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CallSetupDeadlines.HOP_AUTH_MS))
        until("cut off") { !device.createRfcommSocketToServiceRecord(ClassicTransport.APP_SERVICE.serviceUuid).isConnected }
        // A phone's socket ends the blocked read when closed; the host's needs its far end closed too.
        far.inputStreamFeeder.close()
        val (_, call) = ring(into = activity)
        activity.answerIncomingCall()
        until("active") { activity.privateCallPhase == PrivateCallPhase.ACTIVE }
        call.hangUp()
    }

    @Test(timeout = 60_000)
    fun aBlockedCallerIsDeclinedAfterADelayAndShownAsABlockedCall() {
        PersonPolicy.installForTest(setOf(IdentityFingerprint.of(ana)))
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            dialIn(activity)
            // The caller hears a decline only after the jittered delay, as if a person declined.
            assertEquals("Call declined", caller.ended.poll(20, java.util.concurrent.TimeUnit.SECONDS))
            val home = activity.findViewById<android.view.ViewGroup>(R.id.homeRecentList)
            until("shown") { home.childCount == 1 }
            assertEquals(app.getString(R.string.recent_blocked_call), home.getChildAt(0).findViewById<android.widget.TextView>(R.id.personName).text.toString())
            assertTrue(RecentCalls.load(app).single().blocked)
        } finally {
            PersonPolicy.resetForTest()
        }
    }

    @Test(timeout = 60_000)
    @Config(shadows = [SocketPerPhone::class])
    fun aContactsCallButtonRingsTheirPhoneAndNotAnotherNearbyOnAFreshStart() {
        val device = benPhone()
        val alma = almaBeside(device)
        val ben = PrivateCallEngineTest.identity()
        val store = VerifiedContactStore(java.io.File(java.nio.file.Files.createTempDirectory("contacts").toFile(), IdentityVerification.FILE), AesGcmAtRestCipher { ByteArray(32) { 3 } })
        IdentityVerification.install(store) { PrivateCallEngineTest.identity() }
        store.markVerified(IdentityFingerprint.of(ben), IdentityFingerprint.of(ben), "Ben", VerificationMethod.QR_SCAN)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.showTab(MainTab.CONTACTS)
        val contacts = activity.findViewById<android.widget.ListView>(R.id.contactsList)
        until("listed") { contacts.adapter?.count == 1 }
        contacts.adapter.getView(0, null, contacts).findViewById<android.view.View>(R.id.contactRowVideoButton).performClick()
        // Alma's phone, tried first, proves to be hers: its link closes before any call is offered.
        val near = farEnd(alma)
        PrivateCallEngineTest.answerLink(patient(near.outputStreamSink), near.inputStreamFeeder)
        until("Alma's link closed") { !alma.createRfcommSocketToServiceRecord(ClassicTransport.APP_SERVICE.serviceUuid).isConnected }
        val call = answerAt(device, ben)
        until("ringing") { activity.privateCallPhase == PrivateCallPhase.OUTGOING_RINGING }
        call.hangUp()
    }

    @Test(timeout = 60_000)
    @Config(shadows = [SocketPerPhone::class])
    fun aMissedCallsCallBackRingsThePhoneThatCalled() {
        val device = benPhone()
        val alma = almaBeside(device)
        val ben = PrivateCallEngineTest.identity()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Ben calls from his phone over classic Bluetooth, and nobody answers.
        val server = adapter.listenUsingRfcommWithServiceRecord("call", ClassicTransport.APP_SERVICE.serviceUuid)
        activity.acceptCalls(server::accept, BluetoothTransportOption.CLASSIC_RFCOMM)
        val socket = shadowOf(shadowOf(server).deviceConnected(device))
        val (link, endToEnd) = PrivateCallEngineTest.dialLink(socket.outputStreamSink, socket.inputStreamFeeder, ben)
        AndroidPrivateVideoCall.dial(link, endToEnd, link, VoiceCallNegotiation.outgoing(true, CallType.VOICE), BluetoothTransportOption.CLASSIC_RFCOMM, caller)
        until("ringing") { activity.privateCallPhase == PrivateCallPhase.INCOMING_RINGING }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CallRingTimeout.CALLEE_MS + 2_000))
        until("missed") { activity.privateCall == null }
        val missed = app.getSystemService(NotificationManager::class.java).activeNotifications
            .single { it.notification.category == android.app.Notification.CATEGORY_MISSED_CALL }.notification
        controller.newIntent(shadowOf(missed.actions.single().actionIntent).savedIntent)
        // "Call back" dials Ben's phone, not Alma's listed before it.
        val call = answerAt(device, ben)
        until("ringing back") { activity.privateCallPhase == PrivateCallPhase.OUTGOING_RINGING }
        assertEquals(0, farEnd(alma).outputStreamSink.available())
        call.hangUp()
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

    /** An RFCOMM socket per phone, as Android gives; the host's shadow shares one among all phones. */
    @Implements(android.bluetooth.BluetoothDevice::class)
    class SocketPerPhone : org.robolectric.shadows.ShadowBluetoothDevice() {
        @org.robolectric.annotation.RealObject
        private lateinit var phone: android.bluetooth.BluetoothDevice

        @Implementation
        override fun createRfcommSocketToServiceRecord(uuid: java.util.UUID): android.bluetooth.BluetoothSocket =
            sockets.getOrPut(phone.address) { org.robolectric.shadow.api.Shadow.newInstanceOf(android.bluetooth.BluetoothSocket::class.java) }

        companion object {
            val sockets = java.util.concurrent.ConcurrentHashMap<String, android.bluetooth.BluetoothSocket>()
        }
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
