package com.example.bluetoothtest

/**
 * The cause badge shown on the viewer while streaming.
 *
 *  - [SIGNAL_LOST]: the signal is lost.
 *  - [PICTURE_STALLED]: the picture has stopped updating.
 *  - [NONE]: no badge.
 */
enum class ViewerBadgeKind { NONE, SIGNAL_LOST, PICTURE_STALLED }
