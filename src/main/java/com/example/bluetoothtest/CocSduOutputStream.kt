package com.example.bluetoothtest

import java.io.OutputStream

/**
 * Chunked CoC socket output that also keeps the socket's transmit and
 * receive packet limits.
 */
class CocSduOutputStream(
    output: OutputStream,
    chunkBytes: Int,
    val maxTransmitBytes: Int,
    val maxReceiveBytes: Int,
) : ChunkedOutputStream(output, chunkBytes)
