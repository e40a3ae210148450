/*
 * Maps each lifecycle state to a one-byte wire value and back. The mic and camera flags are folded
 * into four live variants rather than sent separately.
 */
package com.example.bluetoothtest

/**
 * Live/paused/ended state of a stream, including mic and camera state, sent as a
 * one-byte message.
 */
enum class StreamLifecycleState(val wireValue: Int) {
    LIVE(1),
    PAUSED(2),
    ENDED(3),
    LIVE_MUTED(4),
    LIVE_CAMERA_OFF(5),
    LIVE_MUTED_CAMERA_OFF(6),
    ;

    val micMuted: Boolean get() = this == LIVE_MUTED || this == LIVE_MUTED_CAMERA_OFF
    val cameraOff: Boolean get() = this == LIVE_CAMERA_OFF || this == LIVE_MUTED_CAMERA_OFF
    /**
     * True for LIVE and its three muted or camera-off variants.
     */
    val isLiveFamily: Boolean get() = this != PAUSED && this != ENDED

    fun encode(): ByteArray = byteArrayOf(wireValue.toByte())

    companion object {
        fun live(micMuted: Boolean, cameraOff: Boolean): StreamLifecycleState =
            when {
                micMuted && cameraOff -> LIVE_MUTED_CAMERA_OFF
                micMuted -> LIVE_MUTED
                cameraOff -> LIVE_CAMERA_OFF
                else -> LIVE
            }

        fun decode(payload: ByteArray): StreamLifecycleState {
            require(payload.size == 1) { "Invalid stream-state message length" }
            // Masking makes the byte unsigned, so the byte 0xFF decodes as 255 and fails as an
            // unknown state instead of being read as a negative value.
            val value = payload[0].toInt() and 0xFF
            return entries.firstOrNull { it.wireValue == value }
                ?: error("Unknown stream state $value")
        }
    }
}
