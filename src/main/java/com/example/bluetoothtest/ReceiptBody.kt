/*
 * Serialises a receipt to and from a byte body: a status byte, a count byte, a four-byte
 * big-endian hour, then count 32-byte bundle IDs. The constructor and decode enforce the same
 * 1..64 count, so a decoded body re-encodes to the same bytes.
 */
package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * body = status(u8) · count(u8) · received(u32 UTC hour) · count×bundle_id(32)
 *
 * A receipt names 1 to 64 bundles.
 */
class ReceiptBody(val status: ReceiptStatus, val receivedHour: Int, val bundleIds: List<ByteArray>) {
    init {
        require(bundleIds.size in 1..64) { "A receipt names 1 to 64 bundles" }
        require(bundleIds.all { it.size == 32 })
    }

    fun encode(): ByteArray {
        val out = ByteArrayOutputStream()
        val hdr = DataOutputStream(out)
        hdr.writeByte(status.wireValue)
        hdr.writeByte(bundleIds.size)
        hdr.writeInt(receivedHour)
        bundleIds.forEach { hdr.write(it) }
        return out.toByteArray()
    }

    companion object {
        fun decode(body: ByteArray): ReceiptBody {
            // Six bytes is the header alone; the length check below then demands exactly 6 +
            // count×32 bytes, e.g. 70 for two IDs.
            if (body.size < 6) throw MessageV2Invalid("Receipt is too short")
            val inp = DataInputStream(ByteArrayInputStream(body))
            val status = ReceiptStatus.fromWire(inp.readUnsignedByte())
            val count = inp.readUnsignedByte()
            if (count !in 1..64) throw MessageV2Invalid("Receipt count out of range")
            val hour = inp.readInt()
            if (inp.available() != count * 32) throw MessageV2Invalid("Receipt length mismatch")
            return ReceiptBody(status, hour, List(count) { ByteArray(32).also(inp::readFully) })
        }
    }
}
