package com.example.bluetoothtest

/** socket 连接被接受的事件。 */
data class SocketAccepted(
    override val gen: Long,
    val ordinal: Int,
) : AttemptEvent
