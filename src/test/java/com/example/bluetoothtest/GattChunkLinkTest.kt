package com.example.bluetoothtest

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream

/**
 * A GATT video link as the app frames it: each side's chunked writer feeds the other side's
 * packet pipe (the characteristic write and notification carry one packet each).
 */
@RunWith(RobolectricTestRunner::class)
class GattChunkLinkTest {

    /** One direction of the air: every packet the writer sends arrives at [pipe], in [order]. */
    private class Air(
        private val pipe: GattBytePipe,
        mtu: Int,
        private val reorder: Boolean = false,
    ) : ChunkedGattOutputStream() {
        override val payloadBytes = gattChunkPayloadBytes(mtu, false, GattSwitches.Payload.DEFAULT)
        private var held: ByteArray? = null
        override fun sendPacket(value: ByteArray) {
            val copy = value.copyOf()
            if (!reorder) {
                pipe.offerPacket(copy)
                return
            }
            // Swaps every pair of packets on the way.
            val first = held
            if (first == null) {
                held = copy
            } else {
                pipe.offerPacket(copy)
                pipe.offerPacket(first)
                held = null
            }
        }
    }

    private fun pipe(failures: MutableList<String>) =
        GattBytePipe(gapFastFail = { false }, dropEvery = 0, resendDiff = false, debugLog = {}) { failures += it }

    @Test(timeout = 20_000)
    fun bytesCrossTheLinkBothWaysInOrder() {
        val failures = mutableListOf<String>()
        val atServer = pipe(failures)
        val atClient = pipe(failures)
        val clientWrites = Air(atServer, mtu = 247)
        val serverNotifies = Air(atClient, mtu = 247)

        val request = ByteArray(5_000) { (it * 7).toByte() }
        val reply = ByteArray(3_333) { (it * 13 + 1).toByte() }
        clientWrites.write(request)
        serverNotifies.write(reply)

        val gotRequest = ByteArray(request.size).also { DataInputStream(atServer).readFully(it) }
        val gotReply = ByteArray(reply.size).also { DataInputStream(atClient).readFully(it) }
        assertArrayEquals(request, gotRequest)
        assertArrayEquals(reply, gotReply)
        assertTrue(failures.isEmpty())
        // 247 - 3 = 244 bytes of ATT value, of which 5 are the chunk header.
        assertEquals(244, clientWrites.valueLimitBytes)
    }

    @Test(timeout = 20_000)
    fun packetsArrivingOutOfOrderAreParkedAndDeliveredInOrder() {
        val failures = mutableListOf<String>()
        val receiver = pipe(failures)
        val writer = Air(receiver, mtu = 64, reorder = true)
        // 64 - 3 = 61 value bytes carry 56 payload bytes; six packets swap pairwise.
        val data = ByteArray(56 * 6) { it.toByte() }
        writer.write(data)
        val got = ByteArray(data.size).also { DataInputStream(receiver).readFully(it) }
        assertArrayEquals(data, got)
        assertTrue(failures.isEmpty())
    }

    @Test(timeout = 20_000)
    fun aRepeatedOldSequenceIsIgnoredButABadHeaderEndsTheLink() {
        val failures = mutableListOf<String>()
        val receiver = pipe(failures)
        val packet = ByteArray(8).also { it[0] = 1; encodeChunkSequence(0, it); it[5] = 42 }
        assertTrue(receiver.offerPacket(packet))
        // A duplicate of an accepted packet (a resend that crossed its ack) is dropped quietly.
        assertTrue(receiver.offerPacket(packet.copyOf()))
        assertEquals(3, receiver.available())
        assertFalse(receiver.offerPacket(byteArrayOf(9, 0, 0, 0, 1, 5)))
        assertEquals(1, failures.size)
    }

    @Test(timeout = 20_000)
    fun aClosedLinkEndsTheStreamOnEveryLaterRead() {
        val failures = mutableListOf<String>()
        val receiver = pipe(failures)
        val packet = ByteArray(8).also { it[0] = 1; encodeChunkSequence(0, it) }
        assertTrue(receiver.offerPacket(packet))
        receiver.close()
        assertEquals(0, receiver.available())
        assertEquals(-1, receiver.read())
        assertEquals(-1, receiver.read())
        assertTrue(failures.isEmpty())
    }
}
