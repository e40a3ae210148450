/*
 * Turns a file segment into wire bytes and back: encode writes the 18-byte prefix (16-byte id,
 * then the index as a short) before the data, and decode slices a body at the same fixed offsets.
 */
package com.example.bluetoothtest

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * A file segment on the wire: 16-byte file id, a 2-byte big-endian segment index, then the
 * segment data.
 */
internal class SegmentBody(
    val fileId: ByteArray,
    val index: Int,
    val data: ByteArray,
) {
    fun encode(): ByteArray {
        val out = ByteArrayOutputStream(data.size + SegmentMath.SEGMENT_PREFIX_BYTES)
        val stream = DataOutputStream(out)
        stream.write(fileId)
        stream.writeShort(index)
        stream.write(data)
        return out.toByteArray()
    }

    companion object {
        fun decode(body: ByteArray): SegmentBody {
            // The body must hold the 18-byte prefix plus at least one data byte, so an empty
            // segment is rejected; the index is read unsigned, so bytes 0x01 0x02 give 258.
            if (body.size < SegmentMath.SEGMENT_PREFIX_BYTES + 1) throw MessageV2Invalid("Segment is too short")
            return SegmentBody(
                fileId = body.copyOf(16),
                index = ((body[16].toInt() and 0xff) shl 8) or (body[17].toInt() and 0xff),
                data = body.copyOfRange(SegmentMath.SEGMENT_PREFIX_BYTES, body.size),
            )
        }
    }
}
