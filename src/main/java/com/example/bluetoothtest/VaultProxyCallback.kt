/*
 * Adapts VaultRangeReader to Android's ProxyFileDescriptorCallback, so a vault file can be served
 * through a proxy file descriptor for random-access reads.
 */
package com.example.bluetoothtest

import android.os.ProxyFileDescriptorCallback
import android.system.ErrnoException
import android.system.OsConstants
import java.io.IOException

class VaultProxyCallback(private val reader: VaultRangeReader) : ProxyFileDescriptorCallback() {
    override fun onGetSize(): Long = reader.size

    override fun onRead(offset: Long, size: Int, data: ByteArray): Int {
        return try {
            // The request is capped at the buffer length so the reader's range check does not
            // reject it.
            reader.read(offset, minOf(size, data.size), data)
        } catch (e: IOException) {
            // Any IOException from the reader reaches the descriptor's client as an EIO error.
            throw ErrnoException("onRead", OsConstants.EIO)
        }
    }

    /**
     * Releasing the descriptor closes the reader, which wipes its cache and closes its lease.
     */
    override fun onRelease() = reader.close()
}
