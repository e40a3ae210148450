package com.example.bluetoothtest

/**
 * A discovered peer's offer: its [announcement] and the [acceptor] that
 * receives the resulting connection.
 */
class WifiOffer(
    val announcement: DiscoveryAnnouncement,
    /** Called with the native connection once it is established. */
    val acceptor: ((WifiNativeConnection) -> Unit)?,
)
