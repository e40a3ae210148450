/*
 * Process-wide holder that starts and ends the visible-by-name window and keeps its side effects
 * in step: the allow-anyone gate, the countdown notification, a main-thread expiry timer and the
 * listener callbacks. start arms all of these only when the window reports STARTED. Each end path
 * (stop, a handle window taking over, the expiry runnable, or active() noticing the window has
 * lapsed) goes through windowEnded. windowEnded clears wasActive, so a second path finds it false
 * and does nothing.
 */
package com.example.bluetoothtest

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * Process singleton.
 * Owns the name window ([VisibleNameWindow] + [VisibleWindows]).
 */
object NameWindowRuntime {

    private val window = VisibleNameWindow(
        elapsedMs = { SystemClock.elapsedRealtime() },
        wallMs = { System.currentTimeMillis() },
    )
    private val windows = VisibleWindows(
        nameWindow = window,
        startHandle = { },
        stopHandle = { RotatingDiscovery.stopVisibleByHandle() },
    )

    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()
    /**
     * Records that a window was started and not yet wound down; it turns a lapse seen by
     * window.active() into a single windowEnded call.
     */
    @Volatile private var wasActive = false

    /** Opt-in (default off); captured from the start call. */
    @Volatile
    var allowAnyone = false
        private set

    /**
     * Set when no free set was available to show the name; the window is
     * stopped. Cleared by any start.
     */
    @Volatile
    var cannotShow = false
        private set

    fun reportCannotShow() {
        cannotShow = true
        // The stop is posted to the main handler instead of running inline, so it runs on the same
        // thread as the expiry runnable.
        handler.post { stop(null, "no_free_set") }
    }

    /** Flag on AND the rotator exists. */
    fun available(): Boolean =
        NamingFeatures.visibleByNameOn() && RotatingDiscoveryFeature.enabled

    fun active(): Boolean {
        val a = window.active()
        // Reading active() can itself end the window: if it lapsed since start, the notification
        // is cancelled and listeners are told here.
        if (wasActive && !a) windowEnded()
        return a
    }

    fun name(): String? = window.name()

    fun nameHash(): ByteArray? = window.hash()

    fun endsAtWallMs(): Long = window.endsAtWallMs

    /** Only while active; dies with the window. */
    fun allowAnyoneNow(): Boolean = allowAnyone && active()

    fun addListener(listener: () -> Unit) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /** Start from the confirm prompt. */
    fun start(
        context: Context,
        rawName: String,
        callName: String?,
        confirmedSameAsCall: Boolean,
        allowAnyoneCalls: Boolean,
    ): VisibleNameWindow.Result? {
        if (!available()) return null
        // Each start clears cannotShow before trying, even when the start then fails.
        cannotShow = false
        val result = windows.startName(rawName, callName, confirmedSameAsCall)
        if (result == VisibleNameWindow.Result.STARTED) {
            wasActive = true
            updateAllowAnyone(allowAnyoneCalls)
            // Removing any pending expiry first leaves only one timer, so an earlier timer cannot
            // end a restarted window.
            handler.removeCallbacks(expire)
            // Window length plus a half-second margin.
            handler.postDelayed(expire, 600_500L)
            NameWindowNotification.post(
                context.applicationContext,
                window.name().orEmpty(),
                window.endsAtWallMs,
            )
            log("event=start | tokenSet=true")
            notifyListeners()
        }
        return result
    }

    fun stop(context: Context?, reason: String = "stop") {
        windows.stopAll()
        // stopAll always runs, but the gate, notification and listeners are unwound only if a
        // window was started.
        if (wasActive) windowEnded(reason, context)
    }

    /** A handle/id window started; the name window ends. */
    fun onHandleWindowStart() {
        windows.startId()
        // A handle or id window replaces the name window, so the name window's side effects end
        // under the reason "replaced".
        if (wasActive) windowEnded("replaced", null)
    }

    private fun updateAllowAnyone(value: Boolean) {
        allowAnyone = value
        NameWindowGate.allowAnyone = value
    }

    private fun windowEnded(reason: String = "end", context: Context? = null) {
        wasActive = false
        updateAllowAnyone(false)
        handler.removeCallbacks(expire)
        // With no context given, the rotator's app context is used; if that is null too, cancel
        // does nothing.
        NameWindowNotification.cancel(context ?: RotatingDiscovery.appContextOrNull())
        log("event=$reason | tokenSet=false")
        notifyListeners()
    }

    private val expire = Runnable {
        // Ends the window only once it is inactive; if it is still active when the timer fires,
        // this run does nothing.
        if (!window.active() && wasActive) windowEnded()
    }

    private fun notifyListeners() {
        // Each listener runs inside runCatching, so one that throws does not stop the rest from
        // being called.
        listeners.forEach { runCatching { it() } }
    }

    private fun log(detail: String) {
        Log.i(
            "BluetoothVideo",
            "${if (BuildConfig.DEBUG) "BENCHMARK " else ""}rotid_visible_window: mode=name | $detail",
        )
    }
}
