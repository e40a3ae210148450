/*
 * Runs ActiveVideoSessionService under Robolectric. ActiveVideoSessionService.start only queues an
 * intent. Each test then builds the service from the next started intent and drives create,
 * startCommand and destroy through the controller. Assertions go through the static heldTypes, the
 * shadowed foreground notification and the global ServiceCleanup.scanStopAll hook. Because that
 * state outlives a single test, the hook is put back after every test.
 */
package com.example.bluetoothtest

import android.Manifest
import android.app.ActivityManager
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.os.Process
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

/** A14: the session service runs in the foreground with the types it holds, and ends cleanly. */
@RunWith(RobolectricTestRunner::class)
class ActiveVideoSessionServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Puts back the real scan stop, so a test that swapped in a recording lambda does not leak
        // it into later tests.
        ServiceCleanup.scanStopAll = { ScanRegistry.stopAll() }
    }

    /**
     * The intent must be queued by start before nextStartedService can return it. This helper
     * stops at create so callers can arm the shadow before startCommand triggers startForeground.
     */
    private fun startedService(usesCamera: Boolean, usesMicrophone: Boolean) =
        ActiveVideoSessionService.start(app, usesCamera, "", usesMicrophone).let {
            Robolectric.buildService(ActiveVideoSessionService::class.java, shadowOf(app).nextStartedService).create()
        }

    /**
     * Reports this process as cached to the activity manager shadow, so the later destroy runs
     * with the app in the background.
     */
    private fun inBackground() {
        val info = ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid()
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
    }

    @Test
    fun startsInTheForegroundWithTheTypesHeldAndStopsCleanly() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val controller = startedService(usesCamera = true, usesMicrophone = true).startCommand(0, 1)
        val service = controller.get()

        // The flags are combined by bitwise OR: 16 + 64 + 128 = 208. Both the static heldTypes and
        // the service's own foregroundServiceType must equal this value.
        val types = 16 or 64 or 128 // connectedDevice, camera, microphone
        assertEquals(types, ActiveVideoSessionService.heldTypes)
        assertEquals(types, service.foregroundServiceType)
        val notification = shadowOf(service).lastForegroundNotification
        // With both camera and microphone in use, the notification text must be the camera
        // broadcast string.
        assertEquals(app.getString(R.string.notification_session_camera_broadcast), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(
            app.getString(R.string.session_channel_name),
            app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId).name,
        )

        var scansStopped = false
        // Swapped in just before destroy so the test can see that ending the service stops all
        // scans.
        ServiceCleanup.scanStopAll = { scansStopped = true }
        inBackground()
        controller.destroy()
        assertEquals(0, ActiveVideoSessionService.heldTypes)
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached)
        assertTrue(scansStopped)
    }

    @Test
    fun aTypeWhosePermissionIsOffIsLeftOut() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Microphone is denied, so 128 is dropped and 16 | 64 = 80 remains. Camera stays because
        // its permission is granted.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        startedService(usesCamera = true, usesMicrophone = true).startCommand(0, 1)
        assertEquals(16 or 64, ActiveVideoSessionService.heldTypes)
    }

    @Test
    fun aRefusedStartEndsTheService() {
        val controller = startedService(usesCamera = false, usesMicrophone = false)
        // Must be armed before startCommand. A refused startForeground has to leave heldTypes at 0
        // and make the service stop itself.
        shadowOf(controller.get()).setThrowInStartForeground(
            ForegroundServiceStartNotAllowedException("startForegroundService() not allowed"),
        )
        controller.startCommand(0, 1)
        assertEquals(0, ActiveVideoSessionService.heldTypes)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun theNotificationCarriesTheSessionsActions() {
        // BROADCAST audio adds mute and stop actions, and relayStop adds the relayed-calls action.
        // The assertion fixes that exact order.
        ActiveVideoSessionService.start(
            app, false, "", false, audioLive = AudioLiveServiceMode.BROADCAST, relayStop = true,
        )
        val service = Robolectric.buildService(ActiveVideoSessionService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        // Each action's PendingIntent is unwrapped to its saved intent, and only the action string
        // is compared.
        val actions = shadowOf(service).lastForegroundNotification.actions.map {
            shadowOf(it.actionIntent).savedIntent.action
        }
        assertEquals(
            listOf(AudioLiveNotification.ACTION_MUTE, AudioLiveNotification.ACTION_STOP, RelayedCallsNotification.ACTION),
            actions,
        )
    }
}
