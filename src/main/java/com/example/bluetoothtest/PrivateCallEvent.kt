package com.example.bluetoothtest

/**
 * What drives a [PrivateCallState]: LOCAL_* are this user's actions, REMOTE_* the peer's signals as
 * they arrive, LINK_LOST and MEDIA_READY come from the link and the media setup.
 */
enum class PrivateCallEvent {
    REMOTE_RINGING,
    REMOTE_ACCEPT,
    REMOTE_DECLINE,
    REMOTE_CANCEL,
    REMOTE_HANG_UP,
    LOCAL_ACCEPT,
    LOCAL_DECLINE,
    LOCAL_CANCEL,
    LOCAL_HANG_UP,
    MEDIA_READY,
    LINK_LOST,
}
