package com.example.bluetoothtest

/**
 * A private-call signal as it travels to the peer, with its one-byte [wire] id. The call-setup
 * signals move the peer's [PrivateCallState]; the camera and microphone signals only report a
 * media state change.
 */
enum class PrivateCallSignal(val wire: Int) {
    INVITE(1),
    RINGING(2),
    ACCEPT(3),
    DECLINE(4),
    CANCEL(5),
    HANG_UP(6),
    CAMERA_ON(7),
    CAMERA_OFF(8),
    MICROPHONE_MUTED(9),
    MICROPHONE_UNMUTED(10),
    ;

    companion object {
        /** An unknown id returns null instead of throwing. */
        fun fromWire(wire: Int): PrivateCallSignal? = entries.firstOrNull { it.wire == wire }
    }
}
