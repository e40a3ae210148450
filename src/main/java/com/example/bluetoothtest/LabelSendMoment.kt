package com.example.bluetoothtest

/** The moments at which this node may send one of its labels. */
enum class LabelSendMoment {
    NEVER,

    NOW,

    AFTER_OPENING,

    AFTER_REVEAL,

    AFTER_REVEAL_IF_VERIFIED,

    AT_RINGING,

    AT_ACCEPT,
}
