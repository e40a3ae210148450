package com.example.bluetoothtest

/**
 * How a local hang-up waits before the link is torn down: for the peer's own close (the reader
 * ending) when [waitForPeer], else a plain drain; never longer than [maxMs].
 */
data class PrivateCallCloseWait(
    val waitForPeer: Boolean,
    val maxMs: Long,
)
