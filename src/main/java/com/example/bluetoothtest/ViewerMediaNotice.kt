/*
 * Turns a stream lifecycle state into the viewer's mic-muted and camera-off notice flags.
 */
package com.example.bluetoothtest

data class ViewerMediaNotice(val micMuted: Boolean, val cameraOff: Boolean) {
    val any: Boolean get() = micMuted || cameraOff
    companion object {
        val NONE = ViewerMediaNotice(false, false)
        fun of(state: StreamLifecycleState): ViewerMediaNotice = when (state) {
            // These three states yield NONE whatever their own mute and camera flags say.
            StreamLifecycleState.PAUSED, StreamLifecycleState.ENDED, StreamLifecycleState.LIVE -> NONE
            else -> ViewerMediaNotice(state.micMuted, state.cameraOff)
        }
    }
}
