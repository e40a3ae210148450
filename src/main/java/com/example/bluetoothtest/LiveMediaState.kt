package com.example.bluetoothtest

/**
 * What "the call being live" means right now: the two media toggles. See [StreamLifecycleState].
 */
class LiveMediaState {
    var micMuted: Boolean = false
        private set
    /**
     * Cleared by onPaused and reset, while micMuted survives a pause.
     */
    var cameraOff: Boolean = false
        private set

    /** The live state record for the current toggles. */
    val record: StreamLifecycleState
        get() = StreamLifecycleState.live(micMuted = micMuted, cameraOff = cameraOff)

    /** Whether either toggle differs from plain live. */
    val differsFromLive: Boolean get() = micMuted || cameraOff

    /**
     * Returns the new record so the caller can publish the changed state at once.
     */
    fun toggleMic(): StreamLifecycleState { micMuted = !micMuted; return record }

    /** Camera off only sets the flag. */
    fun toggleCamera(): StreamLifecycleState { cameraOff = !cameraOff; return record }

    /** Pausing clears the camera-off flag. */
    fun onPaused() { cameraOff = false }

    /** A fresh call starts unmuted with the camera on. */
    fun reset() { micMuted = false; cameraOff = false }

    /** Audio passes while unmuted, and while muted only when bit 0 of [flags] is set. */
    fun passesAudio(flags: Int): Boolean = !micMuted || (flags and 1) != 0
}
