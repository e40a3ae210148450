/*
 * Drives MainActivity under Robolectric through the Live tab, then checks the results: clicking Go
 * live, answering its dialogs and filling the audio screen, then the service started, the
 * notification actions, the recorded adverts and the video control row. setUp grants the readiness
 * permissions and turns Bluetooth on before any activity is built. resetFeatures clears
 * FeatureCatalog and the adverts AirAdvertiserShadow recorded, because both outlive a single test.
 * goLiveWithAudio needs an activity launched with audio live enabled, since it clicks the audio
 * choice in the Go live chooser. After clicks, the tests idle the main looper by hand so posted
 * work runs before the next check.
 */
package com.example.bluetoothtest

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Looper
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.util.ReflectionHelpers
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The Live tab on the main screen: audio live through MainActivity as its host, and going live with video. */
@RunWith(RobolectricTestRunner::class)
class LiveTabTest {
    /**
     * The application shared by every step: permissions are granted on its shadow, and started and
     * stopped services are read back from it.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestAndroidKeyStore.install()
        // Go live is open with the readiness grants and Bluetooth on (LiveStartGate).
        shadowOf(app).grantPermissions(*RuntimePermissionPlan.readiness(Build.VERSION.SDK_INT, DebugTunables.callReadinessPermissions).toTypedArray())
        // Bluetooth on is the default for every test;
        // goLiveWithBluetoothOffSaysSoAndOffersToTurnItOn switches it off again after this runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    @After
    fun resetFeatures() {
        // FeatureCatalog keeps its state outside any activity, so without this one test's features
        // would carry into the next.
        FeatureCatalog.clearForTest()
        // The recorded adverts sit on the shadow class, not the test instance; left in place, the
        // next test's single() lookup would also see these.
        AirAdvertiserShadow.aired.clear()
    }

    /** Audio live on, and with [named] the names and titles and rotating ids too, as a debug launch gives them. */
    private fun launch(named: Boolean = false): MainActivity = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra(AudioLiveSettings.EXTRA_ENABLED, true).putExtra("test_peer_labels", named)
            .putExtra(RotatingDiscoveryFeature.EXTRA, named),
    ).setup().get()

    /**
     * Polls up to 100 rounds: idle the main looper, test, then sleep 50 ms, so other threads get
     * about 5 s in all. When time runs out it returns quietly and leaves the failure to the next
     * assertion.
     */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            // Tested right after each idle, so a condition already met costs no sleep.
            if (condition()) return
            Thread.sleep(50)
        }
    }

    /** Go live, Audio only, the first-time disclosure, the [title] typed, Go live on the audio screen. */
    private fun goLiveWithAudio(activity: MainActivity, title: String = "") {
        // With audio live enabled this opens the Go live chooser rather than the camera, and the
        // next line picks Audio only in it.
        activity.findViewById<View>(R.id.streamToggleButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.goLiveChoiceAudio).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the disclosure's confirm bring up the audio screen before its title field is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<TextView>(R.id.audioTitleInput).text = title
        activity.findViewById<View>(R.id.audioStartButton).performClick()
        // The source may appear only after other threads run, so the helper polls rather than
        // assuming one exists right after the click.
        idleUntil { activity.audioLive.source != null }
    }

    @Test
    fun audioLiveGoesOnAirAndTheNotificationMutesAndStopsIt() {
        // RECORD_AUDIO is not among setUp's grants; each audio test adds it itself.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = launch()
        goLiveWithAudio(activity)
        assertTrue(activity.audioLive.mode)

        // On air: the session service runs with the microphone type, so the source keeps the microphone.
        val started = shadowOf(app).nextStartedService
        // nextStartedService takes the oldest start recorded on the shadow application, and that
        // one must be the session service.
        assertEquals(ActiveVideoSessionService::class.java.name, started.component!!.className)
        // A started service is only recorded, so the test creates it from that same intent and
        // delivers the start command itself.
        Robolectric.buildService(ActiveVideoSessionService::class.java, started).create().startCommand(0, 1)
        // The mask tests just that one bit, so other types held alongside it do not fail the
        // check.
        assertEquals(128, ActiveVideoSessionService.heldTypes and 128)
        shadowOf(Looper.getMainLooper()).idle()
        // Audio live must still be on after the service has started and posted work has run.
        assertTrue(activity.audioLive.mode)

        // Sending the notification's PendingIntent runs the same path a tap on its Mute action
        // would.
        AudioLiveNotification.muteIntent(app).send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.audio_live_status_muted), activity.findViewById<TextView>(R.id.audioStatusText).text)

        AudioLiveNotification.stopIntent(app).send()
        shadowOf(Looper.getMainLooper()).idle()
        // Stop ends the mode and drops the source.
        assertFalse(activity.audioLive.mode)
        assertNull(activity.audioLive.source)
        // The audio status view is gone from the layout, not merely emptied.
        assertNull(activity.findViewById<View>(R.id.audioStatusText))
        assertEquals(ActiveVideoSessionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Stopping leaves the user on the Live tab.
        assertEquals(MainTab.LIVE, activity.currentTab)
    }

    @Test
    @Config(shadows = [AirAdvertiserShadow::class])
    fun theTitleSavedInTheChooserReachesAListenersScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val source = launch(named = true)
        goLiveWithAudio(source, "Evening news")
        // The title chooser holds the title typed on the audio screen: Save.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for a title page under manufacturer id 0xFFFF; an offer alone may air before the
        // Save click has been handled.
        idleUntil { AirAdvertiserShadow.aired.any { TitlePageCodec.isTitlePage(it.getManufacturerSpecificData(0xFFFF)) } }
        // The offer goes out under a rotating id, and its title pages under its route token.
        val offer = AirAdvertiserShadow.aired.mapNotNull { it.getManufacturerSpecificData(0xFFFF) }.filterNot(TitlePageCodec::isTitlePage)
            .map { DiscoveryAnnouncementCodec.decode(it, acceptRotating = true) }.single()
        // The lookup above fails unless exactly one aired advert is not a title page;
        // acceptRotating = true lets the decoder read a rotating id, and rotating confirms one was
        // used.
        assertTrue(offer.rotating)

        // A phone nearby receives what the source put on the air, opens the browser and the stream's row.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Every recorded advert, title pages included, is queued as a scan result from one made-up
        // device at -50 dBm, so the listener sees the offer and its pages from the same address.
        AirAdvertiserShadow.aired.forEach {
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice("00:11:22:33:44:01"), it, -50, 0L))
        }
        // The listener is a second MainActivity in the same process, scanning on the same default
        // adapter whose scanner shadow holds the queued results.
        val listener = launch(named = true)
        listener.findViewById<View>(R.id.streamModeButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric's SurfaceView holds no surface, so the join stops at the receiver, after the listen screen is up.
        runCatching { listener.findViewById<ListView>(R.id.streamList).performItemClick(null, 0, 0) }
        // Read after the join has stopped, so this relies on the listen screen staying up when the
        // receiver fails.
        assertEquals("Evening news", listener.findViewById<TextView>(R.id.audioListenName).text.toString())
    }

    @Test
    fun theOfferStaysOnAirAndAViewerAskingTenSecondsLaterIsDialled() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // A private map inside the platform's BluetoothLeAdvertiser, read by reflection; its
        // values are the callbacks of the advertising sets the app started, which the test then
        // calls itself.
        val adverts = ReflectionHelpers.getField<Map<AdvertiseCallback, AdvertisingSetCallback>>(adapter.bluetoothLeAdvertiser, "mLegacyAdvertisers")
        val activity = launch()
        goLiveWithAudio(activity)
        // The stack reports the offer's advert started, on the main thread as a phone's does.
        idleUntil { adverts.isNotEmpty() }
        // single() fails unless the offer is the only advert; success is reported with a null set.
        adverts.values.single().onAdvertisingSetStarted(null, 0, AdvertisingSetCallback.ADVERTISE_SUCCESS)
        // idleFor moves the looper clock 10 s ahead, running whatever was scheduled in that span;
        // one advert must still be registered afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(1, adverts.size)

        // A viewer asks for the stream 10 s after it went live: the broadcaster dials it.
        val viewer = adapter.getRemoteDevice("00:11:22:33:44:66")
        // Uses the activity's private liveStreamToken, read by reflection, so the request names
        // the stream now on air; the other fields are fixed test values.
        val request = DiscoveryAnnouncement(
            ByteArray(6) { 5 }, DiscoveryAnnouncement.FLAG_ACCEPTING_CONNECTIONS, 0x01,
            ReflectionHelpers.getField(activity, "liveStreamToken"), 0, 0,
        )
        // The 128-bit service UUID goes out as 16 bytes in little-endian order, low half first, as
        // BLE advertising data carries such UUIDs.
        val service = BleL2capControlProtocol.SERVICE_UUID
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val data = DiscoveryAnnouncementCodec.encode(request)
        // Each advertising field begins with a length that counts its type byte and value: 17
        // covers type 7 and the 16 UUID bytes, and data.size + 3 covers the 0xFF type byte, the
        // two 0xFF id bytes (id 0xFFFF) and the data; for 10 data bytes that is 13.
        val bytes = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), -1, -1) + data
        // Handed straight to the scan callbacks already registered, so only a scan the broadcaster
        // has started can see the request.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(viewer, ScanRecord.parseFromBytes(bytes), -50, 0L))
        }
        idleUntil { shadowOf(viewer).bluetoothGatts.isNotEmpty() }
        // Exactly one GATT connection shows the request was dialled once, not once per retry or
        // per callback.
        assertEquals(1, shadowOf(viewer).bluetoothGatts.size)
        // Ended here, so its dial's retries start no Bluetooth in a later test.
        AudioLiveNotification.stopIntent(app).send()
        // Lets the stop run before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun goLiveWithBluetoothOffSaysSoAndOffersToTurnItOn() {
        // Undoes setUp's enabled adapter before the activity exists.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val activity = launch()
        activity.findViewById<View>(R.id.streamToggleButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // No dialog at all: the gate stops Go live before the disclosure or the chooser.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(app.getString(R.string.live_blocked_bluetooth_off), activity.findViewById<TextView>(R.id.liveStartNoticeText).text)
        activity.findViewById<View>(R.id.liveStartNoticeAction).performClick()
        // The notice's action asks the system to enable Bluetooth; the request is read back from
        // the activity's started intents.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aForgedNotificationActionIsIgnored() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = launch()
        goLiveWithAudio(activity)
        // Right action and package but a made-up token; the assertions below expect the app to
        // ignore it and leave audio live running.
        app.sendBroadcast(
            Intent(AudioLiveNotification.ACTION_STOP).setPackage(app.packageName)
                .putExtra(AudioLiveNotification.EXTRA_TOKEN, "forged"),
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.audioLive.mode)
        assertNotNull(activity.audioLive.source)
    }

    @Test
    fun goingLiveWithVideoPreviewsTheCameraThenShowsTheControlRowAsItsSlotsSay() {
        // A VP9 encoder at 640x480 taking flexible YUV input is put in the shadow codec list so
        // the app finds a video encoder.
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, 640, 480))
            .setIsEncoder(true)
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.test.vp9.encoder").setIsEncoder(true).setCapabilities(capabilities).build(),
        )
        // Must carry the same name as the codec list entry; its body copies input bytes to output
        // until either buffer runs out.
        ShadowMediaCodec.addEncoder("c2.test.vp9.encoder", ShadowMediaCodec.CodecConfig(4096, 64) { input, output ->
            while (output.hasRemaining() && input.hasRemaining()) output.put(input.get())
        })
        // Two cameras, so Flip has a lens to flip to.
        listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { id, facing ->
            val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing)
            // Camera ids come from the list index: "0" faces back, "1" faces front.
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("$id", camera)
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Built directly rather than through launch, so no audio live extra is set.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // With audio live off, Go live goes to the camera: the first-time disclosure, the title chooser (Skip).
        activity.findViewById<View>(R.id.streamToggleButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Just after Go live only the disclosure is up; the camera screen is not shown yet.
        assertFalse(activity.findViewById<View>(R.id.cameraScreen).isShown)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // The neutral button is the chooser's Skip, so the session has no title.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.findViewById<View>(R.id.cameraScreen).isShown)
        val controls = activity.findViewById<android.view.ViewGroup>(R.id.liveControls)
        // Reads the row afresh on each call, because going live, pausing and ending rebuild it:
        // four controls, then five, then none.
        fun row() = (0 until controls.childCount).map { controls.getChildAt(it) as TextView }
        fun texts(vararg ids: Int) = ids.map(app::getString)

        // The preview, not yet live: no Pause, Go live in the centre.
        assertEquals(
            texts(R.string.live_control_mute, R.string.live_control_camera_off, R.string.audio_live_start, R.string.live_control_flip),
            row().map { it.text.toString() },
        )
        // Index 2 is the centre slot: Go live while previewing, End once live.
        row()[2].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        // The session service is told this session uses the camera.
        assertTrue(started.getBooleanExtra("com.example.bluetoothtest.extra.SESSION_CAMERA", false))
        // A fresh broadcast shows zero viewers.
        assertEquals(app.getString(R.string.live_viewers_count, 0), activity.findViewById<TextView>(R.id.broadcastStatusText).text)
        val live = LiveControlSlots.slots(audioOnly = false)
        assertEquals(
            texts(R.string.live_control_mute, R.string.live_control_camera_off, R.string.audio_live_notification_stop, R.string.live_control_flip, R.string.live_control_pause),
            row().map { it.text.toString() },
        )
        // Paused: Mute, Camera and Flip wait for the resume.
        row()[4].performClick()
        // Expected flags come from LiveControlSlots.enabled for the paused state, so the test
        // follows that rule instead of a fixed list.
        assertEquals(live.map { LiveControlSlots.enabled(it, paused = true, cameraOff = false) }, row().map { it.isEnabled })
        row()[4].performClick()
        // The second Pause click resumes, and Mute then works and relabels itself Unmute.
        row()[0].performClick()
        assertEquals(app.getString(R.string.live_control_unmute), row()[0].text.toString())

        // No one is watching, so End ends at once.
        row()[2].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Ending removes every control from the row.
        assertEquals(0, controls.childCount)
        assertEquals(ActiveVideoSessionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The screen stack shows the home screen again, found by its tag.
        assertTrue(activity.findViewById<View>(R.id.screenStack).findViewWithTag<View>(MainActivity.TAG_HOME_SCREEN).isShown)
    }
}
