package com.example.bluetoothtest

/**
 * Single owner of camera teardown/rebuild sequencing.
 *
 * Reconfiguration triggers request a rebuild here, which serialises them: one
 * rebuild is in flight at a time (a request arriving meanwhile is queued with
 * its strongest requested mode), device reopens are also rate limited,
 * callback timeouts fail safe instead of wedging the pipeline forever, and the
 * session is recreated only once the previous session is confirmed closed.
 *
 * It owns no camera types, only an ordered sequence; the service supplies the
 * camera work and reports the close and open callbacks back in. That keeps the
 * ordering testable without a camera.
 */
class CameraSessionRebuilder(
    private val host: CameraRebuildHost,
    private val scheduler: CameraRebuildScheduler,
    private val nowMs: () -> Long,
    private val sessionCloseTimeoutMs: Long = SESSION_CLOSE_TIMEOUT_MS,
    private val deviceCloseTimeoutMs: Long = DEVICE_CLOSE_TIMEOUT_MS,
    private val deviceOpenTimeoutMs: Long = DEVICE_OPEN_TIMEOUT_MS,
    private val minReopenGapMs: Long = MIN_REOPEN_GAP_MS
) {
    /**
     * DEFERRED counts as busy, so requests made while a reopen waits out its gap are queued and
     * merged into it.
     */
    private enum class State {
        IDLE,
        AWAIT_SESSION_CLOSED,
        AWAIT_DEVICE_CLOSED,
        AWAIT_DEVICE_OPENED,
        DEFERRED
    }

    private var state = State.IDLE
    private var mode = CameraRebuildMode.SESSION_ONLY
    private var queuedMode: CameraRebuildMode? = null

    private var timeout: Runnable? = null
    private var deferred: Runnable? = null
    /**
     * Sentinel for "never reopened": startReopen treats it as an unlimited gap, which also keeps
     * nowMs() - lastReopenAtMs from overflowing.
     */
    private var lastReopenAtMs = Long.MIN_VALUE

    val busy: Boolean
        get() = state != State.IDLE

    val reopening: Boolean
        get() = state == State.AWAIT_DEVICE_CLOSED || state == State.AWAIT_DEVICE_OPENED

    fun rebuild(requested: CameraRebuildMode) {
        if (state != State.IDLE) {
            // Only one request is kept pending, the strongest of those asked for.
            queuedMode = strongest(queuedMode, requested)
            host.log("camera rebuild $requested queued behind $mode ($state)")
            return
        }

        mode = requested
        when (requested) {
            CameraRebuildMode.SESSION_ONLY -> {
                // Closes any current session without waiting for its onClosed
                // and recreates it straight away.
                if (host.hasSession()) host.closeSession()
                finish()
            }

            CameraRebuildMode.WAIT_SESSION_CLOSED -> {
                if (!host.hasSession()) finish() else awaitSessionClosed()
            }

            CameraRebuildMode.REOPEN_DEVICE -> startReopen()
        }
    }

    private fun startReopen() {
        val sinceLast =
            if (lastReopenAtMs == Long.MIN_VALUE) Long.MAX_VALUE else nowMs() - lastReopenAtMs
        if (sinceLast < minReopenGapMs) {
            // Reopens are rate limited: postpone this one until the gap has
            // passed and merge anything arriving during the delay into it.
            val wait = minReopenGapMs - sinceLast
            host.log("camera reopen postponed $wait ms (at most one per $minReopenGapMs ms)")
            state = State.DEFERRED
            val action = Runnable {
                deferred = null
                // State must be IDLE before calling rebuild, or the call would just queue itself.
                state = State.IDLE
                val merged = queuedMode
                queuedMode = null
                rebuild(strongest(merged, CameraRebuildMode.REOPEN_DEVICE))
            }
            deferred = action
            scheduler.postDelayed(wait, action)
            return
        }

        // The timestamp is taken when the reopen starts, not when it is requested.
        lastReopenAtMs = nowMs()
        if (host.hasSession()) awaitSessionClosed() else closeDevice()
    }

    private fun awaitSessionClosed() {
        state = State.AWAIT_SESSION_CLOSED
        arm(sessionCloseTimeoutMs) {
            // A missing onClosed means the session may or may not be released;
            // continuing is preferred over a wedged pipeline.
            host.log("camera session onClosed not delivered in $sessionCloseTimeoutMs ms; continuing")
            onSessionClosed()
        }
        // The timeout is armed and the state set first, so an onClosed delivered during
        // closeSession still matches the state and disarms the timer.
        host.closeSession()
    }

    /** The service's `CaptureSession.StateCallback.onClosed`. */
    fun onSessionClosed() {
        // Late callbacks after a timeout, duplicates and closes outside a rebuild are ignored
        // here.
        if (state != State.AWAIT_SESSION_CLOSED) return
        disarm()
        if (mode == CameraRebuildMode.REOPEN_DEVICE) closeDevice() else finish()
    }

    private fun closeDevice() {
        state = State.AWAIT_DEVICE_CLOSED
        arm(deviceCloseTimeoutMs) {
            // Reopening anyway; if the device was not released, the open below
            // fails visibly through its own timeout.
            host.log("camera device onClosed not delivered in $deviceCloseTimeoutMs ms; reopening")
            onDeviceClosed()
        }
        // As with the session, the state is set before the call so an immediate callback is
        // accepted.
        host.closeDevice()
    }

    /** The service's `CameraDevice.StateCallback.onClosed`. */
    fun onDeviceClosed() {
        if (state != State.AWAIT_DEVICE_CLOSED) return
        disarm()
        state = State.AWAIT_DEVICE_OPENED
        arm(deviceOpenTimeoutMs) {
            host.log("camera device did not reopen in $deviceOpenTimeoutMs ms")
            // On failure no session is created and queued requests are dropped. The service must
            // recover through rebuildFailed.
            state = State.IDLE
            queuedMode = null
            host.rebuildFailed("Camera did not reopen in $deviceOpenTimeoutMs ms.")
        }
        host.openDevice()
    }

    /**
     * The service's `CameraDevice.StateCallback.onOpened`. Returns whether this
     * open completed a rebuild reopen (the session is then created here), so
     * the caller knows not to also start a session itself.
     */
    fun onDeviceOpened(): Boolean {
        // False for opens that are not part of a rebuild; the caller then creates the session
        // itself.
        if (state != State.AWAIT_DEVICE_OPENED) return false
        disarm()
        finish()
        return true
    }

    /** Service shutting down: drop any in-flight or queued rebuild. */
    fun cancel() {
        disarm()
        // lastReopenAtMs is kept, so the rate limit still applies after a cancel.
        deferred?.let { scheduler.remove(it) }
        deferred = null
        queuedMode = null
        state = State.IDLE
    }

    private fun finish() {
        // IDLE is set before createSession and runQueued, so the queued request runs now instead
        // of being queued again.
        state = State.IDLE
        host.createSession()
        runQueued()
    }

    private fun runQueued() {
        val next = queuedMode ?: return
        queuedMode = null
        rebuild(next)
    }

    private fun arm(delayMs: Long, action: () -> Unit) {
        // At most one timeout is pending; arming replaces the previous one.
        disarm()
        val runnable = Runnable {
            // Cleared before the action runs, so a disarm inside the action only finds nothing to
            // remove.
            timeout = null
            action()
        }
        timeout = runnable
        scheduler.postDelayed(delayMs, runnable)
    }

    private fun disarm() {
        timeout?.let { scheduler.remove(it) }
        timeout = null
    }

    // Modes are declared in ascending strength, so the one with the larger
    // ordinal dominates a merge.
    private fun strongest(a: CameraRebuildMode?, b: CameraRebuildMode): CameraRebuildMode =
        if (a == null || b.ordinal > a.ordinal) b else a

    companion object {
        const val SESSION_CLOSE_TIMEOUT_MS = 1_000L
        const val DEVICE_CLOSE_TIMEOUT_MS = 1_500L
        const val DEVICE_OPEN_TIMEOUT_MS = 5_000L
        const val MIN_REOPEN_GAP_MS = 3_000L
    }
}
