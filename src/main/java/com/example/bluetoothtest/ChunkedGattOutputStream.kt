package com.example.bluetoothtest

import java.io.OutputStream

/** Splits one logical GATT payload into sequenced data packets. */
abstract class ChunkedGattOutputStream : OutputStream() {
    private var nextPacketSequence = 0
    protected open val recovery: GattChunkRecovery? = null
    protected open val miscountGuardSdk: Int = 0
    protected abstract val payloadBytes: Int
    /**
     * Each packet is a type byte, four bytes from encodeChunkSequence, then the payload.
     */
    internal val valueLimitBytes: Int get() = payloadBytes + GATT_CHUNK_HEADER_BYTES
    protected abstract fun sendPacket(value: ByteArray)

    @Synchronized internal fun sendPriority() { recovery?.drain(::sendPacket) }

    @Synchronized override fun write(b: Int) = write(byteArrayOf(b.toByte()))

    @Synchronized override fun write(b: ByteArray, off: Int, len: Int) {
        require(off >= 0 && len >= 0 && off + len <= b.size)
        var offset = off; var remaining = len
        while (remaining > 0) {
            val bytes = minOf(remaining, payloadBytes)
            // With a guard set, the payload shrinks to the safe value size minus the header. It
            // never drops below 1, so the loop always advances.
            val payload = if (miscountGuardSdk == 0) bytes else (gattMiscountSafeValueBytes(bytes + GATT_CHUNK_HEADER_BYTES, miscountGuardSdk) - GATT_CHUNK_HEADER_BYTES).coerceIn(1, bytes)
            val packet = ByteArray(payload + GATT_CHUNK_HEADER_BYTES); packet[0] = TYPE_DATA
            encodeChunkSequence(nextPacketSequence, packet)
            b.copyInto(packet, GATT_CHUNK_HEADER_BYTES, offset, offset + payload)
            val connectionRecovery = recovery
            // Pending recovery packets go out before new data, and the packet is handed to
            // recovery before it is sent.
            connectionRecovery?.drain(::sendPacket)
            connectionRecovery?.onDataSent(nextPacketSequence, packet)
            sendPacket(packet)
            nextPacketSequence++
            offset += payload; remaining -= payload
        }
    }

    override fun flush() {}

    protected companion object {
        const val TYPE_DATA: Byte = 1
    }
}

/** The chunk header: one type byte and the four-byte packet sequence. */
internal const val GATT_CHUNK_HEADER_BYTES = 5

/**
 * The payload of one chunk: the ATT value less the chunk header. The value is MTU - 3 up to 512;
 * the payload switch, or the older aligned-writes switch, packs it into one (244) or two (495)
 * full 251-octet LE data PDUs instead.
 */
internal fun gattChunkPayloadBytes(
    mtu: Int,
    experimentalAligned: Boolean,
    payloadSwitch: GattSwitches.Payload,
): Int {
    val attValue = minOf(mtu - 3, 512)
    val value = when {
        payloadSwitch == GattSwitches.Payload.ONE_PDU -> 244
        payloadSwitch == GattSwitches.Payload.TWO_PDUS || experimentalAligned -> 495
        else -> attValue
    }.coerceAtMost(attValue)
    return (value - GATT_CHUNK_HEADER_BYTES).coerceAtLeast(1)
}

/**
 * On SDK 31-32 the stack miscounts LE ACL segments for L2CAP PDUs (value + 7 octets) of 252-255
 * and 503-510 octets; such a value is cut back to the one- or two-PDU size.
 */
internal fun gattMiscountSafeValueBytes(valueBytes: Int, sdkInt: Int): Int {
    if (sdkInt !in 31..32) return valueBytes
    return when (valueBytes + 7) {
        in 252..255 -> 244
        in 503..510 -> 495
        else -> valueBytes
    }
}

/** Writes [sequence] big-endian into bytes 1..4 of [packet]. */
internal fun encodeChunkSequence(sequence: Int, packet: ByteArray) {
    packet[1] = (sequence ushr 24).toByte()
    packet[2] = (sequence ushr 16).toByte()
    packet[3] = (sequence ushr 8).toByte()
    packet[4] = sequence.toByte()
}

/** Reads the sequence [encodeChunkSequence] wrote. */
internal fun decodeChunkSequence(packet: ByteArray): Int {
    require(packet.size >= GATT_CHUNK_HEADER_BYTES) { "GATT chunk shorter than its header" }
    return ((packet[1].toInt() and 0xff) shl 24) or ((packet[2].toInt() and 0xff) shl 16) or
        ((packet[3].toInt() and 0xff) shl 8) or (packet[4].toInt() and 0xff)
}

/** Why a sent packet failed ([label] names the path), or null when it went out. */
internal fun gattSendFailure(label: String, status: Int, closed: Boolean): String? = when {
    closed -> "$label stopped: output closed"
    status != android.bluetooth.BluetoothGatt.GATT_SUCCESS -> "$label failed (status $status)"
    else -> null
}

/**
 * The write type of the one retry after a failed write: an unacknowledged write that failed is
 * sent again acknowledged; an acknowledged or successful one is not retried.
 */
internal fun gattWriteFallbackType(acknowledgedWrites: Boolean, status: Int): Int? =
    if (!acknowledgedWrites && status != android.bluetooth.BluetoothGatt.GATT_SUCCESS) {
        android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    } else {
        null
    }

/** The spacing of acknowledged writes that keeps [packetBytes] within [bytesPerSecond]. */
internal fun gattWritePacingIntervalNs(packetBytes: Int, bytesPerSecond: Int): Long =
    packetBytes.toLong() * 1_000_000_000L / bytesPerSecond.coerceAtLeast(1)
