package com.example.bluetoothtest

import java.io.OutputStream

/**
 * A CoC socket's writer while its asynchronous prime runs: writes within the gate's allowance go
 * straight to [raw]; once [gate] opens (released, or its bound ran out) the measured stream is
 * built by [measured] and every later write goes through it.
 */
class PrimeGatedOutputStream(
    private val gate: CocPrimeGate,
    private val raw: OutputStream,
    private val measured: () -> OutputStream,
) : OutputStream() {
    private var open: OutputStream? = null

    @Synchronized
    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    @Synchronized
    override fun write(b: ByteArray, off: Int, len: Int) {
        val target = open ?: if (gate.beforeWrite(len)) measured().also { open = it } else raw
        target.write(b, off, len)
    }

    @Synchronized
    override fun flush() = (open ?: raw).flush()

    @Synchronized
    override fun close() = (open ?: raw).close()
}
