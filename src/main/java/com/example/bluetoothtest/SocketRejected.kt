package com.example.bluetoothtest

/** socket 连接被拒绝的事件，附原因。 */
data class SocketRejected(
    override val gen: Long,
    val reason: String,
) : AttemptEvent
