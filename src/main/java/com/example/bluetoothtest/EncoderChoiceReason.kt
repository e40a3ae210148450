/*
 * Lists the reasons an encoder choice can record, each paired with a fixed lowercase snake_case
 * label string.
 */
package com.example.bluetoothtest

enum class EncoderChoiceReason(val label: String) {
    HW_AV1_PREFERRED("hw_av1_preferred"),
    NO_HW_AV1("no_hw_av1"),
    PEER_NO_AV1_DECODE("peer_no_av1_decode"),
    PEER_PREFERS_VP9("peer_prefers_vp9"),
    FAMILY_VP9_COMPATIBILITY("family_vp9_compatibility"),
    USER_CHOICE("user_choice"),
    HW_AV1_NOT_PREFERRED("hw_av1_not_preferred"),
}
