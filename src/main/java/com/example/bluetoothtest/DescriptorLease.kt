package com.example.bluetoothtest

import java.io.Closeable
import java.io.IOException

/** The caller-facing handle for a granted descriptor; closing it releases
 *  it in the grant table once. */
class DescriptorLease(val grant: OpenGrant, private val table: OpenGrantTable) : Closeable {
    @Volatile private var closed = false

    @Throws(IOException::class)
    fun checkLive() {
        // Local release is checked first, so a closed lease reports that rather than revocation.
        if (closed) throw IOException("Descriptor released")
        if (!table.isValid(grant)) throw IOException("Grant revoked or expired")
    }

    override fun close() {
        // A second close returns here, so the table is released only once.
        if (closed) return
        closed = true
        table.release()
    }
}
