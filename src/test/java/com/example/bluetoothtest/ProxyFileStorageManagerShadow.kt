package com.example.bluetoothtest

import android.os.Handler
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageManager

/**
 * The host has no FUSE proxy for [StorageManager.openProxyFileDescriptor]: this shadow reads the
 * whole file through the callback, as the proxy would on demand, and hands back a descriptor of a copy.
 */
@Implements(StorageManager::class)
class ProxyFileStorageManagerShadow : ShadowStorageManager() {
    @Implementation
    protected fun openProxyFileDescriptor(
        mode: Int,
        callback: ProxyFileDescriptorCallback,
        handler: Handler,
    ): ParcelFileDescriptor {
        val size = callback.onGetSize().toInt()
        val bytes = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val chunk = ByteArray(minOf(65_536, size - offset))
            val read = callback.onRead(offset.toLong(), chunk.size, chunk)
            check(read > 0) { "short read" }
            chunk.copyInto(bytes, offset, 0, read)
            offset += read
        }
        callback.onRelease()
        val copy = File.createTempFile("proxy", ".bin").apply { writeBytes(bytes); deleteOnExit() }
        return ParcelFileDescriptor.open(copy, mode)
    }
}
