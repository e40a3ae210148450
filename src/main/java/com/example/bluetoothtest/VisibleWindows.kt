package com.example.bluetoothtest

/**
 * Single owner of "what am I advertising": Visible by ID and the Visible by name window are
 * mutually exclusive; starting one stops the other.
 */
class VisibleWindows(
    private val nameWindow: VisibleNameWindow,
    private val startHandle: () -> Unit,
    private val stopHandle: () -> Unit,
) {
    /**
     * Tracks only an ID exposure started here, so stopHandle is called once per startId.
     */
    private var idRunning = false

    enum class Mode { NONE, ID, NAME }

    fun mode(isHandleActive: Boolean): Mode = when {
        // The name window is checked first and wins even when the handle reports active.
        nameWindow.active() -> Mode.NAME
        isHandleActive -> Mode.ID
        else -> Mode.NONE
    }

    fun startId() {
        nameWindow.stop()
        idRunning = true
        startHandle()
    }

    fun startName(
        rawName: String,
        callName: String?,
        confirmed: Boolean,
    ): VisibleNameWindow.Result {
        // The ID exposure is stopped before the name is validated, so a refused name leaves
        // neither one running.
        if (idRunning) {
            stopHandle()
            idRunning = false
        }
        return nameWindow.start(rawName, callName, confirmed)
    }

    fun stopAll() {
        nameWindow.stop()
        if (idRunning) stopHandle()
        idRunning = false
    }
}
