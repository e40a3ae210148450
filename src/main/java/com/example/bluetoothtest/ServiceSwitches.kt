package com.example.bluetoothtest

import android.content.Context
import android.content.Intent

/**
 * Service lifetime switches. Production defaults are unconditional. Debug builds expose the same
 * switches as `-e` launch extras; release builds ignore them.
 */
object ServiceSwitches {
    const val EXTRA_SESSION_WAKE_LOCK = "test_session_wake_lock"
    const val EXTRA_SESSION_WAKE_LOCK_CAP_MIN = "test_session_wake_lock_cap_min"
    const val EXTRA_STOP_SCANS_ON_EXIT = "test_stop_scans_on_exit"
    const val EXTRA_BOOT_RESUME = "test_boot_resume"

    /** Session-long wake lock switch. Release default false; debug matrix variable. */
    @Volatile var sessionWakeLock: Boolean = SwitchDefaults.SESSION_WAKE_LOCK
        set(value) { field = if (BuildConfig.DEBUG) value else false }

    /** Safety ceiling in minutes for the session wake lock. Default is 100 minutes; debug builds
     *  accept 0..1440 from launch extras, release always uses the default. */
    @Volatile var sessionWakeLockCapMinutes: Int = SwitchDefaults.SESSION_WAKE_LOCK_DAILY_CAP_MIN
        set(value) { field = if (BuildConfig.DEBUG) value.coerceIn(0, 24 * 60) else SwitchDefaults.SESSION_WAKE_LOCK_DAILY_CAP_MIN }

    /** Whether app-exit proactively stops all service-owned scans. Release default true;
     *  debug matrix variable. */
    @Volatile var stopScansOnExit: Boolean = SwitchDefaults.STOP_SCANS_ON_EXIT
        set(value) { field = value || !BuildConfig.DEBUG }

    /** Whether the service resumes after boot. Debug measurement; release always false. */
    @Volatile var bootResume: Boolean = SwitchDefaults.BOOT_RESUME
        set(value) { field = if (BuildConfig.DEBUG) value else false }

    /** Context is injected only so boot_resume changes can re-sync the boot component eagerly.
     *  Without a context that Android-framework side effect is skipped. */
    fun applyLaunchExtras(intent: Intent?, context: Context? = null) {
        // Release builds return before reading any extra; the setters' own release clamps cover
        // direct assignment too.
        if (intent == null || !BuildConfig.DEBUG) return
        if (intent.hasExtra(EXTRA_SESSION_WAKE_LOCK)) {
            sessionWakeLock = intent.getBooleanExtra(EXTRA_SESSION_WAKE_LOCK, false)
        }
        if (intent.hasExtra(EXTRA_SESSION_WAKE_LOCK_CAP_MIN)) {
            // The setter clamps debug values to 0..1440, so a negative or huge extra cannot
            // disable or overflow the cap.
            sessionWakeLockCapMinutes = intent.getIntExtra(EXTRA_SESSION_WAKE_LOCK_CAP_MIN, 100)
        }
        if (intent.hasExtra(EXTRA_STOP_SCANS_ON_EXIT)) {
            // In release the setter forces true whatever is passed; in debug only an explicit
            // false changes the default.
            stopScansOnExit = intent.getBooleanExtra(EXTRA_STOP_SCANS_ON_EXIT, true)
        }
        if (intent.hasExtra(EXTRA_BOOT_RESUME)) {
            bootResume = intent.getBooleanExtra(EXTRA_BOOT_RESUME, false)
            // The sync runs after bootResume is written, so the boot component reflects the new
            // value.
            if (context != null) BootResume.syncComponent(context)
        }
    }
}
