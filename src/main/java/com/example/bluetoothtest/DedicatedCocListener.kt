package com.example.bluetoothtest

import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import java.io.IOException

/** [CocListenLease] over a dedicated [BluetoothServerSocket]. */
internal class DedicatedCocListener(private val server: BluetoothServerSocket) :
    CocListenLease<BluetoothSocket> {
    override val psm get() = server.psm
    /**
     * Not shared, so close() closes the server socket itself.
     */
    override val shared = false
    /**
     * The timed overload below also raises values under 1 to 1, so a zero or negative timeout
     * becomes 1 ms.
     */
    @Throws(IOException::class)
    override fun accept(): BluetoothSocket = server.accept()
    // The timeout is clamped to the int range the platform call accepts.
    @Throws(IOException::class)
    override fun accept(timeoutMs: Long): BluetoothSocket =
        server.accept(timeoutMs.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt())
    @Throws(IOException::class)
    override fun close() = server.close()
}
