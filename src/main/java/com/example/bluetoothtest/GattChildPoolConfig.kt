package com.example.bluetoothtest

/**
 * Pool capacity and I/O settings for child pipes.
 */
internal class GattChildPoolConfig(
    val capacity: Int,
    val ioConfig: VideoStreamIoConfig,
)
