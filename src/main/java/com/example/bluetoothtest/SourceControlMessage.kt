package com.example.bluetoothtest

/** Control messages of a source link. */
enum class SourceControlMessage {
    /**
     * Declaration order fixes the ordinals, so reordering changes any ordinal-based use.
     */
    LINK_HEARTBEAT,
    KEY_FRAME_REQUEST,
    STREAM_END_ACK,
    ROUTE_WITHDRAWAL_ACK,
}
