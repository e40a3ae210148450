package com.example.bluetoothtest

/**
 * One entry for the call list. [nodePrefixHex] identifies the peer and [atMs] is when
 * the call happened. [fingerprintHex], [strangerName], [direction] and [result] are
 * optional details. [blocked] marks a call from a blocked peer.
 */
data class RecentCall(
    val nodePrefixHex: String,
    val video: Boolean,
    val atMs: Long,
    val fingerprintHex: String = "",
    val blocked: Boolean = false,
    val strangerName: String = "",
    val direction: CallDirection = CallDirection.UNKNOWN,
    val result: CallResult = CallResult.ANSWERED,
)
