/*
 * Runs each session start or update through one fixed path: the companion's start puts the
 * session's facts into intent extras, and onStartCommand reads them back, picks the session kind,
 * builds the wanted type bits, drops ungranted ones in request, and hands the rest to
 * ForegroundStartSequence. The settled types go into the companion's heldTypes, which the next
 * start's locationWanted reads, and to typesSettled. Only when a type is kept does the wake-lock
 * controller start and its renew loop begin on the main handler. onDestroy undoes these steps, and
 * every start reuses the same notification id and channel.
 */
package com.example.bluetoothtest

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.location.LocationManagerCompat

/**
 * The foreground service that keeps a session running while the app is not on screen: a live
 * broadcast, a watched or relayed stream, a call, audio live, or staying reachable for calls.
 *
 * Its types are asked for through [ForegroundStartSequence] (location only where
 * [ServiceTypePolicy.locationTypeWanted], camera and microphone only when granted), it posts the
 * session notification with [NotificationPrivacy]'s lock-screen face, holds the optional session
 * wake lock through [SessionWakeLockController], and runs [ServiceCleanup] when it ends.
 */
class ActiveVideoSessionService : Service() {
    /**
     * Main-thread handler that drives the renew loop; onDestroy removes its callbacks, which ends
     * the loop along with the service.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Built once by startWakeLock on the first start that keeps a type; later starts reuse it, and
     * onDestroy stops and clears it.
     */
    private var wakeLock: SessionWakeLockController? = null
    /**
     * Rewritten on each start command and read through the controller's hopLive lambda, so a later
     * start that changes the kind changes the wake-lock decision without rebuilding the
     * controller.
     */
    private var sessionKind = ServiceTypePolicy.SessionKind.ACTIVE

    /**
     * Reschedules itself: each run lets the controller tick, then posts itself again after
     * RENEW_MS, until onDestroy removes it.
     */
    private val renew = object : Runnable {
        override fun run() {
            wakeLock?.tick()
            main.postDelayed(this, SessionWakeLockController.RENEW_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent reads as no camera, no microphone, a blank status and no peer; a missing
        // or zero start time means no latency is logged.
        val startedAt = intent?.getLongExtra(EXTRA_STARTED_AT, 0L) ?: 0L
        val usesCamera = intent?.getBooleanExtra(EXTRA_CAMERA, false) == true
        val usesMicrophone = intent?.getBooleanExtra(EXTRA_MICROPHONE, false) == true
        val statusText = intent?.getStringExtra(EXTRA_STATUS_TEXT).orEmpty()
        val callPeer = intent?.getStringExtra(EXTRA_CALL_PEER)
        val audioLive = AudioLiveServiceMode.from(intent?.getStringExtra(EXTRA_AUDIO_LIVE))
        val relayStop = intent?.getBooleanExtra(EXTRA_RELAY_STOP, false) == true
        sessionKind = ServiceTypePolicy.sessionKind(
            usesCamera, usesMicrophone, callPeer != null, relayStop,
            audioLive != AudioLiveServiceMode.NONE, statusText.isNotBlank(),
        )

        // Connected-device is always asked for; for example, a camera session broadcasting audio
        // live asks for CONNECTED_DEVICE | CAMERA | MICROPHONE.
        var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        if (usesCamera) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        // Broadcasting audio live needs the microphone type even when usesMicrophone is false.
        if (usesMicrophone || audioLive == AudioLiveServiceMode.BROADCAST) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        // Listening keeps playing with the screen off only under the mediaPlayback type.
        if (audioLive == AudioLiveServiceMode.LISTEN) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        // locationWanted reads heldTypes, which still holds the previous start's types at this
        // point.
        if (locationWanted()) types = types or ServiceTypePolicy.LOCATION
        val request = request(types)
        val notification = sessionNotification(usesCamera, statusText, callPeer, audioLive, relayStop)
        // fallbackEnabled reads the device-family policy, and any failure there counts as off;
        // types the sequence reports as refused are logged as permission_missing.
        val run = ForegroundStartSequence(
            start = { fgsTypes -> ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, fgsTypes) },
            fallbackEnabled = {
                runCatching { DeviceFamilyPolicy.current().has<ForegroundServiceStartFallback>() }.getOrDefault(false)
            },
            isRefusal = ::isForegroundServiceRefusal,
            onTypeRefused = { refused ->
                log(ServiceTypePolicy.refusedLine(refused, "permission_missing", "start"))
            },
        ).run(request.requestedTypes)
        // The refusal note joins the request's and the run's lines with "; ", or is null when both
        // are absent; the last value is the wanted bits left out of the request, e.g. wanted
        // CONNECTED_DEVICE | CAMERA with only CONNECTED_DEVICE requested gives CAMERA.
        val outcome = ForegroundServiceOutcome(
            types,
            run.effectiveTypes,
            listOfNotNull(request.refused, run.refused).joinToString("; ").ifEmpty { null },
            types and request.requestedTypes.inv(),
        )
        // heldTypes is set before the callback runs, so a listener that reads it sees the new
        // value.
        heldTypes = outcome.effectiveTypes
        typesSettled?.invoke(outcome.effectiveTypes)
        log(outcome.benchmarkLine())
        // Latency is counted from the elapsedRealtime stamp that start puts in the intent, so both
        // ends use the same clock.
        log(
            ServiceTypePolicy.startLine(
                outcome.effectiveTypes,
                if (startedAt > 0) SystemClock.elapsedRealtime() - startedAt else null,
                listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).map { it to granted(it) },
            ),
        )
        if (outcome.mismatch) BackgroundReliability.recordForegroundServiceFailure(outcome.summary())
        // A refused fallback keeps no type: the service cannot stay, so it ends here.
        if (outcome.effectiveTypes == 0) {
            // stopSelf(startId) only stops the service when this is the latest start, so a newer
            // start already queued keeps it alive.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Does nothing when the controller already exists, so repeated starts keep one wake lock.
        startWakeLock()
        // START_NOT_STICKY: the system does not recreate the service by itself after killing it.
        return START_NOT_STICKY
    }

    /** The types to ask for, less camera and microphone while their permission is off. */
    private fun request(types: Int): ForegroundStartRequest {
        // Returns the kept bits and the bits dropped for a missing camera or microphone
        // permission.
        val (kept, dropped) = ServiceTypePolicy.withoutUngrantedTypes(
            Build.VERSION.SDK_INT, types, granted(Manifest.permission.CAMERA), granted(Manifest.permission.RECORD_AUDIO),
        )
        // A line is logged only when something was dropped.
        val refused = if (dropped == 0) null else ServiceTypePolicy.refusedLine(dropped, "permission_off", "request")
        refused?.let(::log)
        return ForegroundStartRequest(kept, refused)
    }

    private fun locationWanted(): Boolean {
        // A missing LocationManager counts as location being off; the decision itself belongs to
        // ServiceTypePolicy.
        val locationManager = getSystemService(LocationManager::class.java)
        return ServiceTypePolicy.locationTypeWanted(
            sdk = Build.VERSION.SDK_INT,
            policyActive = ServiceFamilyPolicy.locationTypeActive(),
            locationEnabled = locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager),
            fineLocationGranted = granted(Manifest.permission.ACCESS_FINE_LOCATION),
            appVisible = appVisible(),
            alreadyHeld = ServiceTypePolicy.hasLocation(heldTypes),
            distributionAllows = BuildConfig.LOCATION_FGS_AVAILABLE,
        )
    }

    private fun sessionNotification(
        usesCamera: Boolean,
        statusText: String,
        callPeer: String?,
        audioLive: AudioLiveServiceMode,
        relayStop: Boolean,
    ): android.app.Notification {
        // Strings come from the app-language context, while the builder and intents use the
        // service itself.
        val context = AppLanguage.localized(this)
        val kind = when (audioLive) {
            AudioLiveServiceMode.BROADCAST -> NotificationKind.AUDIO_BROADCAST
            AudioLiveServiceMode.LISTEN -> NotificationKind.AUDIO_LISTEN
            AudioLiveServiceMode.NONE -> NotificationKind.SESSION
        }
        val peerNames = NotificationPrivacy.showPeerNames(this)
        // Runs on every start; once a channel with this id exists, recreating it does not change
        // settings such as lock-screen visibility.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.session_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { lockscreenVisibility = NotificationPrivacy.visibility(kind, peerNames) },
        )
        // A blank status falls back to the camera-broadcast or stream-connected text.
        val baseText = statusText.takeIf { it.isNotBlank() } ?: context.getString(
            if (usesCamera) R.string.notification_session_camera_broadcast else R.string.notification_session_stream_connected,
        )
        // An ongoing call shows as a call, its peer as the person and Hang up as its action.
        val callStyle = callPeer != null && CallUx.settings.callStyleNotifications
        // Ongoing, alerting only once, so each update replaces the notification without sounding
        // again.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.salve_notification_mark)
            .setContentTitle(context.getString(R.string.session_notification_title))
            .setContentText(NotificationPrivacy.sessionContentText(baseText, callPeer, callStyle))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(if (callStyle) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_SERVICE)
        if (callStyle) {
            val person = NotificationPrivacy.ongoingPersonName(
                statusText, callPeer, context.getString(R.string.notification_hidden_caller),
            )
            builder.setStyle(CallNotificationActions.ongoingStyle(this, person))
        }
        // Mute and stop actions appear only while broadcasting, not while listening.
        if (audioLive == AudioLiveServiceMode.BROADCAST) {
            builder.addAction(
                R.drawable.ic_mic_off, context.getString(R.string.audio_live_notification_mute),
                AudioLiveNotification.muteIntent(this),
            )
            builder.addAction(
                R.drawable.ic_stop, context.getString(R.string.audio_live_notification_stop),
                AudioLiveNotification.stopIntent(this),
            )
        }
        if (relayStop) {
            builder.addAction(R.drawable.ic_stop, context.getString(R.string.relay_stop_action), RelayedCallsNotification.stopIntent(this))
        }
        // Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent, which every start
        // updates in place.
        packageManager.getLaunchIntentForPackage(packageName)?.let { open ->
            builder.setContentIntent(
                PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
        }
        // The privacy pass comes last, after all text, style and actions are set.
        return NotificationPrivacy.apply(builder, this, CHANNEL_ID, kind, R.drawable.salve_notification_mark, peerNames).build()
    }

    private fun startWakeLock() {
        if (wakeLock != null) return
        val power = getSystemService(PowerManager::class.java) ?: return
        // Not reference-counted, so a single release frees it however many acquires came before.
        val lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG).apply { setReferenceCounted(false) }
        // Held time and window start are kept in preferences, so the budget survives the service
        // ending and starting again.
        val prefs = getSharedPreferences(WAKE_LOCK_PREFS, Context.MODE_PRIVATE)
        wakeLock = SessionWakeLockController(
            lock = object : WakeLockHandle {
                override val isHeld: Boolean get() = lock.isHeld
                override fun acquire(timeoutMs: Long) = lock.acquire(timeoutMs)
                override fun release() = lock.release()
            },
            budget = WakeLockBudget(
                object : WakeLockBudget.Store {
                    override var heldMs: Long
                        get() = prefs.getLong("held_ms", 0L)
                        set(value) { prefs.edit().putLong("held_ms", value).apply() }
                    override var windowStartMs: Long
                        get() = prefs.getLong("window_start_ms", 0L)
                        set(value) { prefs.edit().putLong("window_start_ms", value).apply() }
                },
                capMs = { ServiceSwitches.sessionWakeLockCapMinutes * 60_000L },
            ),
            enabled = { ServiceSwitches.sessionWakeLock && ServiceFamilyPolicy.sessionWakeLockActive() },
            screenInteractive = { power.isInteractive },
            // Idle availability is no hop session; only an active one keeps the CPU awake.
            hopLive = { sessionKind == ServiceTypePolicy.SessionKind.ACTIVE },
            clock = { System.currentTimeMillis() },
            log = ::log,
        )
        // The first run ticks at once and schedules the next.
        renew.run()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        log(ServiceTypePolicy.timeoutLine(startId, fgsType))
        // The whole service stops, not only the timed-out type.
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Runs before the superclass call; whether scans stop depends on the exit switch and on
        // whether the app is visible.
        ServiceCleanup.stopScans(ServiceSwitches.stopScansOnExit, ServiceCleanup.Reason.TASK_REMOVED, appVisible())
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // The loop is removed before the controller stops, so no tick follows the stop.
        main.removeCallbacks(renew)
        wakeLock?.stop()
        wakeLock = null
        // Cleared so the next start's locationWanted sees no held types.
        heldTypes = 0
        ServiceCleanup.stopScans(ServiceSwitches.stopScansOnExit, ServiceCleanup.Reason.SERVICE_DESTROYED, appVisible())
        super.onDestroy()
    }

    private fun granted(permission: String): Boolean =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun log(line: String) {
        runCatching { Log.i("BluetoothVideo", line) }
    }

    companion object {
        private const val CHANNEL_ID = "session"
        /**
         * One id for every start, so each start replaces the same notification instead of adding
         * one.
         */
        private const val NOTIFICATION_ID = 1001
        private const val WAKE_LOCK_TAG = "meshlive:session"
        private const val WAKE_LOCK_PREFS = "session_wake_lock"
        private const val EXTRA_CAMERA = "com.example.bluetoothtest.extra.SESSION_CAMERA"
        private const val EXTRA_MICROPHONE = "com.example.bluetoothtest.extra.SESSION_MICROPHONE"
        private const val EXTRA_STATUS_TEXT = "com.example.bluetoothtest.extra.SESSION_STATUS_TEXT"
        private const val EXTRA_CALL_PEER = "com.example.bluetoothtest.extra.SESSION_CALL_PEER"
        private const val EXTRA_AUDIO_LIVE = "com.example.bluetoothtest.extra.SESSION_AUDIO_LIVE"
        private const val EXTRA_RELAY_STOP = "com.example.bluetoothtest.extra.SESSION_RELAY_STOP"
        private const val EXTRA_STARTED_AT = "com.example.bluetoothtest.extra.SESSION_STARTED_AT"

        /** The foreground-service type bits the running session holds; 0 while it holds none. */
        @Volatile
        var heldTypes: Int = 0
            private set

        /** Told, on the main thread, the types each start settled on (0 when the start was refused). */
        @Volatile
        var typesSettled: ((Int) -> Unit)? = null

        /**
         * Starts the session service in the foreground, or updates the running one. [usesCamera]
         * and [usesMicrophone] ask for those types; [statusText] is the notification's line (blank
         * for the session's own text). An ongoing call's [callPeer], the [audioLive] mode and
         * [relayStop] describe the rest of the session.
         */
        internal fun start(
            context: Context,
            usesCamera: Boolean,
            statusText: String,
            usesMicrophone: Boolean,
            callPeer: String? = null,
            audioLive: AudioLiveServiceMode = AudioLiveServiceMode.NONE,
            relayStop: Boolean = false,
        ) {
            // Every start carries the full description, since onStartCommand rebuilds everything
            // from these extras.
            val intent = Intent(context, ActiveVideoSessionService::class.java)
                .putExtra(EXTRA_CAMERA, usesCamera)
                .putExtra(EXTRA_STATUS_TEXT, statusText)
                .putExtra(EXTRA_MICROPHONE, usesMicrophone)
                .putExtra(EXTRA_CALL_PEER, callPeer)
                .putExtra(EXTRA_AUDIO_LIVE, audioLive.name)
                .putExtra(EXTRA_RELAY_STOP, relayStop)
                .putExtra(EXTRA_STARTED_AT, SystemClock.elapsedRealtime())
            // startForegroundService requires a prompt startForeground, which onStartCommand
            // attempts on every path before it can return.
            context.startForegroundService(intent)
        }

        /** Ends the session service; its notification goes with it. */
        fun stop(context: Context) {
            // Leads to onDestroy, which removes the notification and the wake lock.
            context.stopService(Intent(context, ActiveVideoSessionService::class.java))
        }

        /** Whether this app's process is in the foreground, i.e. the user can see it. */
        fun appVisible(): Boolean = runCatching {
            val info = ActivityManager.RunningAppProcessInfo()
            // Fills in this process's importance; any failure in this block counts as not visible.
            ActivityManager.getMyMemoryState(info)
            ServiceTypePolicy.isForegroundImportance(info.importance)
        }.getOrDefault(false)
    }
}
