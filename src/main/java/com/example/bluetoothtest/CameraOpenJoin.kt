package com.example.bluetoothtest

/**
 * Ordering of the two half-signals behind a camera-open attempt.
 *
 * The camera opens and the preview surface comes up in no fixed order, and
 * configuring needs both.
 *
 * @property closed set by [onEncoderClosed]; every event after it is
 *  ignored, because the encoder and surface are gone.
 * @property finished set once configuration has been triggered.
 */
internal class CameraOpenJoin {
    private var opened = false

    private var surfaceReady = false

    @Volatile
    private var closed = false

    @Volatile
    private var finished = false

    val configured: Boolean get() = finished

    /**
     * What the caller should do after an event.
     *
     * @property CONFIGURE configure the camera session now.
     * @property WAIT wait for the other half-signal; nothing has gone wrong.
     * @property FAIL the surface is gone before configuring, so the attempt
     *  has to be closed explicitly.
     * @property IGNORE the event has no effect.
     */
    enum class Action { CONFIGURE, WAIT, FAIL, IGNORE }

    /**
     * The camera opened.
     *
     * Once configuration has happened, a reopened camera is configured
     * again right away; before that, only when the surface is ready too.
     */
    fun onCameraOpened(): Action {
        if (closed) {
            return Action.IGNORE
        }
        opened = true
        // After the first configure surfaceReady stays true, so a camera reopened after
        // onCameraGone configures again without waiting for another surface event.
        if (finished) {
            return Action.CONFIGURE
        }
        return configureWhenBoth()
    }

    /** The preview surface is ready. Ignored once configured. */
    fun onSurfaceReady(): Action {
        if (closed) {
            return Action.IGNORE
        }
        surfaceReady = true
        // A late surface signal after configuring must not trigger a second configure.
        if (finished) {
            return Action.IGNORE
        }
        return configureWhenBoth()
    }

    /**
     * The surface is being finalized without being ready — the encoder
     * closed first, or the binding itself failed.
     *
     * Nothing after this can configure, so the attempt has to be closed
     * explicitly.
     */
    fun onSurfaceFailed(): Action {
        // Once configured, losing the surface no longer fails the attempt.
        return if (closed || finished) Action.IGNORE else Action.FAIL
    }

    /** The camera disconnected; it has to open again before configuring. */
    fun onCameraGone() {
        // After close, state is frozen; a disconnect clears only opened, so surfaceReady and
        // finished carry over to the reopen.
        if (!closed) {
            opened = false
        }
    }

    /** The encoder is closing, so no further event is meaningful. */
    fun onEncoderClosed() {
        closed = true
    }

    private fun configureWhenBoth(): Action {
        if (opened && surfaceReady) {
            // finished is set before CONFIGURE is returned, so of the two events only the one
            // completing the pair configures.
            finished = true
            return Action.CONFIGURE
        }
        return Action.WAIT
    }
}
