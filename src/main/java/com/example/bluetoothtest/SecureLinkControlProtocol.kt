/*
 * Encodes and decodes link heartbeat records, which carry either a plain one-byte heartbeat or a
 * capacity report under the same record type. The writers pass the encoded payload to a
 * HopRecordSink and return its result. requireHeartbeat tells the forms apart by payload size and
 * first byte.
 */
package com.example.bluetoothtest

internal object SecureLinkControlProtocol {
    private const val VERSION = 1
    private const val REPORT_VERSION = 0x02
    private const val FLAG_LINK_LATE: Int = 1 shl 0
    private const val FLAG_DELIVERY_ONLY: Int = 1 shl 1
    private const val DELIVERY_REPORT_VERSION = 0x03
    private const val DELIVERY_REPORT_BYTES = 14
    private const val MAX_REPORT_BYTES = 64

    fun writeHeartbeat(writer: HopRecordSink): Int =
        writer.write(SecureRecordType.LINK_HEARTBEAT, byteArrayOf(VERSION.toByte()))

    fun writeCapacityReport(writer: HopRecordSink, report: LinkCapacityReport): Int =
        writer.write(SecureRecordType.LINK_HEARTBEAT, encodeCapacityReport(report))

    internal fun encodeCapacityReport(report: LinkCapacityReport): ByteArray {
        // Both 16-bit fields are clamped before being split into two bytes, so 70000 kbps is sent
        // as 65535 and a negative delay as 0.
        val arrival = report.arrivalKbps.coerceIn(0, 0xffff)
        val delay = report.addedDelayMs.coerceIn(0, 0xffff)
        val delivery = report.delivery
        var flags = 0
        if (report.linkLate) flags = flags or FLAG_LINK_LATE
        if (delivery != null && report.deliveryOnly) flags = flags or FLAG_DELIVERY_ONLY
        // Reports without delivery data use the 6-byte version-2 format; reports with
        // delivery data use version 3 and append two 32-bit fields.
        val version = if (delivery == null) REPORT_VERSION else DELIVERY_REPORT_VERSION
        // Big-endian layout: byte 0 is the version, bytes 1–2 the arrival rate, byte 3 the flags
        // and bytes 4–5 the delay.
        val header = byteArrayOf(
            version.toByte(),
            (arrival shr 8).toByte(),
            arrival.toByte(),
            flags.toByte(),
            (delay shr 8).toByte(),
            delay.toByte()
        )
        if (delivery == null) return header
        // Appends the received bytes and then the clock, four bytes each, giving the 14-byte
        // version-3 payload that DELIVERY_REPORT_BYTES expects.
        return header + delivery.receivedBytes.toUInt32() + delivery.clockMs.toUInt32()
    }

    /**
     * Returns null for a plain one-byte heartbeat, or the decoded capacity report.
     * Malformed or unsupported payloads are rejected with [IllegalArgumentException].
     */
    fun requireHeartbeat(record: SecureRecord): LinkCapacityReport? {
        require(record.type == SecureRecordType.LINK_HEARTBEAT) { "Expected a link heartbeat" }
        val payload = record.payload
        // Checked first so that the plain heartbeat payload, the single byte 1, never reaches the
        // report checks below.
        if (payload.contentEquals(byteArrayOf(VERSION.toByte()))) return null
        // A version-2 byte with any size other than 6 is not matched here, and the check below
        // then rejects it because 2 is below 3.
        if (payload.size == 6 && payload[0].toInt() == REPORT_VERSION) {
            val flags = payload[3].toInt() and 0xff
            // Version-2 reports only define the link-late flag.
            require((flags and FLAG_LINK_LATE.inv()) == 0) { "Invalid link report flags" }
            return decodeBaseReport(payload, flags, null)
        }
        // Version 3 and above carry delivery fields after the base report.
        if (payload.isEmpty() || payload[0].toInt() and 0xff < DELIVERY_REPORT_VERSION) {
            throw IllegalArgumentException("Unsupported link heartbeat")
        }
        // Payloads up to MAX_REPORT_BYTES are accepted, but bytes after offset 13 are never read.
        require(payload.size in DELIVERY_REPORT_BYTES..MAX_REPORT_BYTES) {
            "Invalid link report length"
        }
        return decodeBaseReport(
            payload,
            payload[3].toInt() and 0xff,
            LinkDelivery(payload.uint32At(6), payload.uint32At(10))
        )
    }

    private fun decodeBaseReport(
        payload: ByteArray,
        flags: Int,
        delivery: LinkDelivery?
    ): LinkCapacityReport = LinkCapacityReport(
            arrivalKbps = ((payload[1].toInt() and 0xff) shl 8) or (payload[2].toInt() and 0xff),
            linkLate = flags and FLAG_LINK_LATE != 0,
            addedDelayMs = ((payload[4].toInt() and 0xff) shl 8) or (payload[5].toInt() and 0xff),
            delivery = delivery,
            // The delivery-only flag counts only when delivery data is present.
            deliveryOnly = delivery != null && flags and FLAG_DELIVERY_ONLY != 0
        )

    /**
     * Only the low 32 bits are kept, so 0x1_0000_0005 encodes as 00 00 00 05.
     */
    private fun Long.toUInt32(): ByteArray {
        val value = this and 0xffff_ffffL
        return byteArrayOf(
            (value shr 24).toByte(),
            (value shr 16).toByte(),
            (value shr 8).toByte(),
            value.toByte()
        )
    }

    private fun ByteArray.uint32At(offset: Int): Long {
        var result = 0L
        // Shifts in four bytes, most significant first, and masks each one, so four 0xff bytes
        // read as 4294967295 rather than -1.
        repeat(4) { result = (result shl 8) or (this[offset + it].toLong() and 0xff) }
        return result
    }
}
