/*
 * Decodes fixed-layout binary records from a peer into typed values, and throws WifiWireException
 * through wireFail or fieldFail on anything malformed. Each format opens with a four-byte ASCII
 * magic. BWF1 follows it with a kind byte whose body length must match a per-kind table, BWU1 with
 * a frame-type byte and a fixed total size, and MWD1 with a version byte; MWK1 and MWA1 put their
 * payload straight after the magic. Every decoder checks length first, then magic, then type or
 * version, so header indexing stays inside the array. Multi-byte numbers are read big-endian.
 */
package com.example.bluetoothtest

import java.nio.ByteBuffer

internal object WifiWire {
    /**
     * The getter builds a new array on every read, so a caller that mutates the returned magic
     * cannot change what later checks compare against.
     */
    val MAGIC_BWF1: ByteArray get() = "BWF1".toByteArray(Charsets.US_ASCII)
    val MAGIC_BWU1: ByteArray get() = "BWU1".toByteArray(Charsets.US_ASCII)
    val MAGIC_MWD1: ByteArray get() = "MWD1".toByteArray(Charsets.US_ASCII)
    val MAGIC_MWK1: ByteArray get() = "MWK1".toByteArray(Charsets.US_ASCII)
    val MAGIC_MWA1: ByteArray get() = "MWA1".toByteArray(Charsets.US_ASCII)

    const val KIND_CAPS = 1
    const val KIND_HOST = 2
    const val KIND_DECLINE = 3
    const val KIND_PICK = 4
    const val KIND_ARMED = 5
    const val KIND_BIND = 6
    const val KIND_READY = 7
    const val KIND_SWITCH = 8
    const val KIND_RESUME = 9
    const val KIND_CLOSE = 10
    const val KIND_CREDS = 11

    // Expected body length (after the 5-byte header) for each BWF1 kind.
    private val BODY_BYTES = mapOf(
        KIND_CAPS to 4, KIND_HOST to 16, KIND_DECLINE to 9, KIND_PICK to 24,
        KIND_ARMED to 8, KIND_BIND to 9, KIND_READY to 8, KIND_SWITCH to 28,
        KIND_RESUME to 28, KIND_CLOSE to 1, KIND_CREDS to 14,
    )

    const val TICKET_BYTES = 8
    const val NONCE_BYTES = 32
    const val NATIVE_NONCE_BYTES = 8
    const val POINT_BYTES = 65
    const val CHALLENGE_BYTES = 16
    const val PRE_BYTES = 16
    const val ANNOUNCEMENT_BYTES = 22

    const val BEARER_AWARE = 1
    const val BEARER_DIRECT = 2

    const val ROLE_GUEST = 1
    const val ROLE_HOST = 2

    const val WIFI_FIRST_RELEASE = 11

    /**
     * A null tag is rejected; otherwise release 11 or higher passes, so 10 fails and 11 passes.
     */
    fun buildTagAllowsBwf1(tag: BuildTag?): Boolean =
        tag != null && tag.releaseNumber >= WIFI_FIRST_RELEASE

    const val BWU1_FRAME1_BYTES = 21
    const val BWU1_FRAME2_BYTES = 126
    const val BWU1_FRAME3_BYTES = 102
    const val MWD1_BYTES = 27
    const val MWK1_BYTES = 12
    const val MWA1_BYTES = 14

    fun decodeBwf1(bytes: ByteArray): Bwf {
        // This is a coarse bound: at least 5 bytes guarantees that the magic and the kind byte
        // exist, and the exact size is checked once the kind is known.
        if (bytes.size !in 5..96) {
            wireFail(WifiWireError.LENGTH, "BWF1 record of ${bytes.size} bytes")
        }
        if (!bytes.copyOfRange(0, 4).contentEquals(MAGIC_BWF1)) {
            wireFail(WifiWireError.MAGIC, "not a BWF1 record")
        }
        val kind = bytes[4].toInt() and 0xff
        // wireFail returns Nothing, so it can stand in the elvis branch for a kind missing from
        // the table.
        val want = BODY_BYTES[kind]
            ?: wireFail(WifiWireError.KIND, "unknown BWF1 kind $kind")
        // The body length must match exactly; a SWITCH record, for example, is 5 + 28 = 33 bytes.
        // Because of this check, each branch below uses up the buffer exactly and no read can
        // underflow.
        if (bytes.size - 5 != want) {
            wireFail(WifiWireError.BODY_LENGTH, "BWF1 kind $kind body of ${bytes.size - 5} bytes")
        }
        // The view starts at offset 5, ends after want bytes and uses ByteBuffer's default
        // big-endian order.
        val b = ByteBuffer.wrap(bytes, 5, want)
        // Constructor arguments are evaluated left to right, so each branch reads its fields in
        // wire order.
        return when (kind) {
            KIND_CAPS -> {
                // Only the low four bits are kept, and the fourth body byte is read just to step
                // past it.
                val bearers = b.u8() and 0x0F
                val freeHost = b.u8()
                val freeGuest = b.u8()
                b.u8()
                Bwf.Caps(bearers, freeHost, freeGuest)
            }
            KIND_HOST -> {
                val status = b.u8()
                val bearer = b.u8()
                val ticket = b.bytes(TICKET_BYTES)
                val validMs = b.u16()
                val freqMHz = b.u16()
                // This skips the last two bytes of the 16-byte body (1+1+8+2+2+2).
                b.u16()
                Bwf.Host(status, bearer, ticket, validMs, freqMHz)
            }
            KIND_DECLINE -> Bwf.Decline(b.bytes(TICKET_BYTES), b.u8())
            KIND_PICK -> Bwf.Pick(
                b.bytes(TICKET_BYTES),
                b.bytes(16),
            )
            KIND_ARMED -> Bwf.Armed(b.bytes(NATIVE_NONCE_BYTES))
            KIND_BIND -> Bwf.Bind(b.u8(), b.bytes(TICKET_BYTES))
            KIND_READY -> {
                val safe = b.u16()
                val family = b.u16()
                val mtu = b.u16()
                b.u16()
                Bwf.Ready(safe, family, mtu)
            }
            // The body is an unsigned 32-bit field, the 8-byte ticket and two signed 64-bit
            // values: 4+8+8+8 = 28 bytes.
            KIND_SWITCH -> Bwf.Switch(
                b.u32(), b.bytes(TICKET_BYTES), b.long, b.long,
            )
            KIND_RESUME -> Bwf.Resume(
                b.u32(), b.bytes(TICKET_BYTES), b.long, b.long,
            )
            KIND_CLOSE -> Bwf.Close(b.u8())
            KIND_CREDS -> Bwf.Creds(
                b.bytes(TICKET_BYTES), b.u16(), b.bytes(4),
            )
            else -> wireFail(WifiWireError.KIND, "unknown BWF1 kind $kind")
        }
    }

    fun acceptsBwf1CiphertextLength(ciphertextBytes: Int): Boolean =
        21 <= ciphertextBytes && ciphertextBytes < 113

    /**
     * Size is checked before the magic and type bytes are read, so a short array fails with LENGTH
     * rather than an index exception.
     */
    private fun checkBwu1(bytes: ByteArray, type: Int, size: Int) {
        if (bytes.size != size) {
            wireFail(WifiWireError.LENGTH, "BWU1 frame $type of ${bytes.size} bytes")
        }
        if (!bytes.copyOfRange(0, 4).contentEquals(MAGIC_BWU1)) {
            wireFail(WifiWireError.MAGIC, "not a BWU1 frame")
        }
        if ((bytes[4].toInt() and 0xff) != type) {
            wireFail(WifiWireError.KIND, "BWU1 frame type ${bytes[4].toInt() and 0xff}, expected $type")
        }
    }

    fun decodeBwu1Frame1(bytes: ByteArray): Bwu1Frame1 {
        checkBwu1(bytes, 1, BWU1_FRAME1_BYTES)
        return Bwu1Frame1(bytes.copyOfRange(5, 21))
    }

    fun decodeBwu1Frame2(bytes: ByteArray): Bwu1Frame2 {
        checkBwu1(bytes, 2, BWU1_FRAME2_BYTES)
        // The slices after the 5-byte header are 8, 65, 32 and 16 bytes, the same sizes as
        // TICKET_BYTES, POINT_BYTES, NONCE_BYTES and CHALLENGE_BYTES, and they sum to 121.
        return Bwu1Frame2(
            bytes.copyOfRange(5, 13),
            bytes.copyOfRange(13, 78),
            bytes.copyOfRange(78, 110),
            bytes.copyOfRange(110, 126),
        )
    }

    fun decodeBwu1Frame3(bytes: ByteArray): Bwu1Frame3 {
        checkBwu1(bytes, 3, BWU1_FRAME3_BYTES)
        return Bwu1Frame3(
            bytes.copyOfRange(5, 70),
            bytes.copyOfRange(70, 102),
        )
    }

    fun decodeMwd1(bytes: ByteArray): Mwd1 {
        if (bytes.size != MWD1_BYTES) {
            wireFail(WifiWireError.LENGTH, "MWD1 of ${bytes.size} bytes")
        }
        if (!bytes.copyOfRange(0, 4).contentEquals(MAGIC_MWD1)) {
            wireFail(WifiWireError.MAGIC, "not an MWD1 message")
        }
        // The byte is compared as signed, so only 1 passes; the message prints the unsigned value.
        if (bytes[4].toInt() != 1) {
            wireFail(WifiWireError.VERSION, "MWD1 version ${bytes[4].toInt() and 0xff}")
        }
        val announcement = bytes.copyOfRange(5, MWD1_BYTES)
        // The 22-byte tail must decode as an announcement that is marked rotating, or decoding
        // fails with FIELD.
        if (!isRotatingAnnouncement(announcement)) {
            fieldFail("MWD1 announcement")
        }
        return Mwd1(announcement)
    }

    /**
     * Any IllegalArgumentException from decoding, WifiWireException included, becomes false
     * instead of propagating.
     */
    fun isRotatingAnnouncement(announcement: ByteArray): Boolean = try {
        DiscoveryAnnouncementCodec.decode(
            announcement, true, true,
        ).rotating
    } catch (_: IllegalArgumentException) {
        false
    }

    fun decodeMwk1(bytes: ByteArray): Mwk1 {
        if (bytes.size != MWK1_BYTES) {
            wireFail(WifiWireError.LENGTH, "MWK1 of ${bytes.size} bytes")
        }
        if (!bytes.copyOfRange(0, 4).contentEquals(MAGIC_MWK1)) {
            wireFail(WifiWireError.MAGIC, "not an MWK1 message")
        }
        // There is no version byte; the 8-byte payload starts right after the magic.
        return Mwk1(bytes.copyOfRange(4, MWK1_BYTES))
    }

    fun decodeMwa1(bytes: ByteArray): Mwa1 {
        if (bytes.size != MWA1_BYTES) {
            wireFail(WifiWireError.LENGTH, "MWA1 of ${bytes.size} bytes")
        }
        if (!bytes.copyOfRange(0, 4).contentEquals(MAGIC_MWA1)) {
            wireFail(WifiWireError.MAGIC, "not an MWA1 message")
        }
        // The port is big-endian and unsigned: bytes 0x1F 0x90 give 8080.
        val port = ((bytes[12].toInt() and 0xff) shl 8) or (bytes[13].toInt() and 0xff)
        return Mwa1(bytes.copyOfRange(4, 12), port)
    }
}
