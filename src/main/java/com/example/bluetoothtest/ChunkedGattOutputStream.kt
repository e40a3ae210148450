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
    internal val valueLimitBytes: Int get() = payloadBytes + 5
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
            val payload = if (miscountGuardSdk == 0) bytes else (gattMiscountSafeValueBytes(bytes + 5, miscountGuardSdk) - 5).coerceIn(1, bytes)
            val packet = ByteArray(payload + 5); packet[0] = TYPE_DATA
            encodeChunkSequence(nextPacketSequence, packet)
            b.copyInto(packet, 5, offset, offset + payload)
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
