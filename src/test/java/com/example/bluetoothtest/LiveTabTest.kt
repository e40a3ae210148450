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
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The Live tab on the main screen: audio live through MainActivity as its host, and going live with video. */
@RunWith(RobolectricTestRunner::class)
class LiveTabTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestAndroidKeyStore.install()
        // Go live is open with the readiness grants and Bluetooth on (LiveStartGate).
        shadowOf(app).grantPermissions(*RuntimePermissionPlan.readiness(Build.VERSION.SDK_INT, DebugTunables.callReadinessPermissions).toTypedArray())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    @After
    fun resetFeatures() = FeatureCatalog.clearForTest()

    private fun launch(): MainActivity = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra(AudioLiveSettings.EXTRA_ENABLED, true),
    ).setup().get()

    private fun idleUntil(condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
    }

    /** Go live, Audio only, the first-time disclosure, Go live on the audio screen. */
    private fun goLiveWithAudio(activity: MainActivity) {
        activity.findViewById<View>(R.id.streamToggleButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.goLiveChoiceAudio).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.audioStartButton).performClick()
        idleUntil { activity.audioLive.source != null }
    }

    @Test
    fun audioLiveGoesOnAirAndTheNotificationMutesAndStopsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = launch()
        goLiveWithAudio(activity)
        assertTrue(activity.audioLive.mode)

        // On air: the session service runs with the microphone type, so the source keeps the microphone.
        val started = shadowOf(app).nextStartedService
        assertEquals(ActiveVideoSessionService::class.java.name, started.component!!.className)
        Robolectric.buildService(ActiveVideoSessionService::class.java, started).create().startCommand(0, 1)
        assertEquals(128, ActiveVideoSessionService.heldTypes and 128)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.audioLive.mode)

        AudioLiveNotification.muteIntent(app).send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.audio_live_status_muted), activity.findViewById<TextView>(R.id.audioStatusText).text)

        AudioLiveNotification.stopIntent(app).send()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.audioLive.mode)
        assertNull(activity.audioLive.source)
        assertNull(activity.findViewById<View>(R.id.audioStatusText))
        assertEquals(ActiveVideoSessionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(MainTab.LIVE, activity.currentTab)
    }

    @Test
    fun theOfferStaysOnAirAndAViewerAskingTenSecondsLaterIsDialled() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val adverts = ReflectionHelpers.getField<Map<AdvertiseCallback, AdvertisingSetCallback>>(adapter.bluetoothLeAdvertiser, "mLegacyAdvertisers")
        val activity = launch()
        goLiveWithAudio(activity)
        // The stack reports the offer's advert started, on the main thread as a phone's does.
        idleUntil { adverts.isNotEmpty() }
        adverts.values.single().onAdvertisingSetStarted(null, 0, AdvertisingSetCallback.ADVERTISE_SUCCESS)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(1, adverts.size)

        // A viewer asks for the stream 10 s after it went live: the broadcaster dials it.
        val viewer = adapter.getRemoteDevice("00:11:22:33:44:66")
        val request = DiscoveryAnnouncement(
            ByteArray(6) { 5 }, DiscoveryAnnouncement.FLAG_ACCEPTING_CONNECTIONS, 0x01,
            ReflectionHelpers.getField(activity, "liveStreamToken"), 0, 0,
        )
        val service = BleL2capControlProtocol.SERVICE_UUID
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val data = DiscoveryAnnouncementCodec.encode(request)
        val bytes = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), -1, -1) + data
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(viewer, ScanRecord.parseFromBytes(bytes), -50, 0L))
        }
        idleUntil { shadowOf(viewer).bluetoothGatts.isNotEmpty() }
        assertEquals(1, shadowOf(viewer).bluetoothGatts.size)
    }

    @Test
    fun goLiveWithBluetoothOffSaysSoAndOffersToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val activity = launch()
        activity.findViewById<View>(R.id.streamToggleButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(app.getString(R.string.live_blocked_bluetooth_off), activity.findViewById<TextView>(R.id.liveStartNoticeText).text)
        activity.findViewById<View>(R.id.liveStartNoticeAction).performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aForgedNotificationActionIsIgnored() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = launch()
        goLiveWithAudio(activity)
        app.sendBroadcast(
            Intent(AudioLiveNotification.ACTION_STOP).setPackage(app.packageName)
                .putExtra(AudioLiveNotification.EXTRA_TOKEN, "forged"),
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.audioLive.mode)
        assertNotNull(activity.audioLive.source)
    }

    @Test
    fun goingLiveWithVideoRunsTheCameraUnderTheSessionServiceUntilEnded() {
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, 640, 480))
            .setIsEncoder(true)
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.test.vp9.encoder").setIsEncoder(true).setCapabilities(capabilities).build(),
        )
        ShadowMediaCodec.addEncoder("c2.test.vp9.encoder", ShadowMediaCodec.CodecConfig(4096, 64) { input, output ->
            while (output.hasRemaining() && input.hasRemaining()) output.put(input.get())
        })
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // With audio live off, Go live goes straight to the camera, once the first-time disclosure is confirmed.
        activity.findViewById<View>(R.id.streamToggleButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.findViewById<View>(R.id.cameraScreen).isShown)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.findViewById<View>(R.id.cameraScreen).isShown)
        val started = shadowOf(app).nextStartedService
        assertTrue(started.getBooleanExtra("com.example.bluetoothtest.extra.SESSION_CAMERA", false))
        val controls = activity.findViewById<android.view.ViewGroup>(R.id.liveControls)
        assertEquals(3, controls.childCount)
        assertEquals(app.getString(R.string.live_viewers_count, 0), (controls.getChildAt(2) as TextView).text)

        // No one is watching, so End ends at once.
        controls.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, controls.childCount)
        assertEquals(ActiveVideoSessionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(activity.findViewById<View>(R.id.screenStack).findViewWithTag<View>(MainActivity.TAG_HOME_SCREEN).isShown)
    }
}
