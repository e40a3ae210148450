package com.example.bluetoothtest

/** Why [UpdateVerifier] refused an update candidate, in the order its checks run. */
enum class UpdateRefusal {
    UNREADABLE,
    WRONG_PACKAGE,
    SIGNER_COUNT,
    SIGNER_NOT_INSTALLED,
    ONLINE_UPDATE_NOT_OFFERED,
    SIGNER_NOT_PINNED,
    NOT_NEWER,
    WRONG_ABI,
    SDK_TOO_OLD,
}
