package com.example.bluetoothtest

/**
 * Status of the remote video surface.
 */
internal enum class CallRemoteVideoState {
    /**
     * Declaration order sets ordinals, so reordering changes ordinal and compareTo results.
     */
    NONE,
    CONNECTING,
    PAUSED,
    FROZEN,
}
