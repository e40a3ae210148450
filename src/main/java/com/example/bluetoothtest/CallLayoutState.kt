package com.example.bluetoothtest

/**
 * The call layout decision as a pure state holder. It combines our local video state with the
 * peer's, which comes from two sources:
 * 1. The remote camera signal is authoritative.
 * 2. A remote frame with no prior signal promotes the remote to video and marks the peer as
 *    lacking voice-call support.
 */
class CallLayoutState(callType: CallType) {
    var localVideo = callType == CallType.VIDEO
        private set
    var remoteVideo = callType == CallType.VIDEO
        private set

    /** True once a frame (not a signal) promoted the remote to video. */
    var peerLacksVoiceSupport = false
        private set
    private var peerLacksVoiceNoticed = false
    private var remoteSignalled = false

    // Voice only when neither side shows video.
    val layout: CallLayout get() = if (!localVideo && !remoteVideo) CallLayout.VOICE else CallLayout.VIDEO

    fun onLocalVideo(on: Boolean): Boolean = update { localVideo = on }

    fun onRemoteCameraSignal(enabled: Boolean): Boolean =
        update {
            // After any signal, frames never change the remote state again, even if the signal
            // turned video off.
            remoteSignalled = true
            remoteVideo = enabled
        }

    /**
     * A remote frame promotes the remote to video only when no camera signal has arrived and the
     * remote is not already shown as video. Returns whether the layout changed.
     */
    fun onRemoteFrame(): Boolean = if (remoteSignalled || remoteVideo) false else { peerLacksVoiceSupport = true; update { remoteVideo = true } }

    /**
     * Returns true at most once per instance. peerLacksVoiceSupport is never cleared, and a frame
     * promotes only while no signal has arrived and remote video is off.
     */
    fun consumePeerLacksVoiceNotice(): Boolean =
        (peerLacksVoiceSupport && !peerLacksVoiceNoticed).also {
            if (it) peerLacksVoiceNoticed = true
        }

    /**
     * Compares layout rather than fields. For example, remote video turning on while local video
     * is already on returns false.
     */
    private inline fun update(change: () -> Unit): Boolean = layout.let { before -> change(); layout != before }
}
