package com.example.bluetoothtest

import java.net.Inet4Address

/** Connection state: whether a group has formed, whether this device owns it, and the owner's address. */
data class P2pConnection(
    val groupFormed: Boolean,
    val isOwner: Boolean,
    val ownerAddress: Inet4Address?,
)
