/*
 * Eight named outcomes as one closed type, usable in exhaustive when checks.
 */
package com.example.bluetoothtest

enum class ChildQueueOffer {
    QUEUED,
    WAITING_FOR_JOIN_KEYFRAME,
    STARTED_AT_KEYFRAME,
    THINNED,
    SHED_WAITING_FOR_KEYFRAME,
    SHED_DROPPED,
    LAYER_THINNED,
    LAYER_PAUSED,
}
