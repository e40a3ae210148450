package com.example.bluetoothtest

/**
 * The kind of one end-to-end sealed content record, carried in clear in the record's header
 * (and bound into its tag) under [wireValue].
 */
enum class EndToEndContentType(val wireValue: Int) {
    STREAM_HEADER(1),
    MEDIA_PACKET(2),
    STREAM_STATE(3),
    KEY_FRAME_REQUEST(4),
    STREAM_END_ACK(5),
    PRIVATE_CALL_SIGNAL(6),
    LABELS(7),
    GROUP_KEY(8),
    VIDEO_FRAGMENT(9),
    DISCOVERY(10),
    RENEW(11),
    ;

    companion object {
        /** The type sent as [value], or null for a value no type uses. */
        fun fromWire(value: Int): EndToEndContentType? = entries.firstOrNull { it.wireValue == value }
    }
}
