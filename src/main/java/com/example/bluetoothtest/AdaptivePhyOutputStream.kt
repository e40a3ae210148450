package com.example.bluetoothtest

import android.os.SystemClock
import java.io.FilterOutputStream
import java.io.OutputStream

/**
 * Reports every write's size and how long it blocked to the [AdaptivePhyLink].
 */
class AdaptivePhyOutputStream(output: OutputStream, private val link: AdaptivePhyLink) :
    FilterOutputStream(output) {

    /**
     * Overridden so each array write is timed and reported once, not byte by byte. A write that
     * throws is not reported.
     */
    override fun write(b: ByteArray, off: Int, len: Int) {
        val before = SystemClock.elapsedRealtime()
        out.write(b, off, len)
        link.onWrite(
            len, SystemClock.elapsedRealtime() - before,
        )
    }

    /**
     * A single byte goes through the array form, so it is reported as a one-byte write.
     */
    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
}
