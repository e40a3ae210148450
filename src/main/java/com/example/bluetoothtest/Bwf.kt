package com.example.bluetoothtest

import java.nio.ByteBuffer

/**
 * Wi-Fi hop messages carried in a `BWF1` frame; each message has a fixed
 * `kind` byte that follows the `BWF1` magic.
 */
sealed class Bwf {
    /** The byte identity of this message inside a `BWF1` frame. */
    abstract val kind: Int

    /**
     * Returns only the bytes after the kind; encode() prepends the magic and kind.
     */
    protected abstract fun body(): ByteArray

    /** The full `BWF1` blob: magic ++ kind ++ body. */
    fun encode(): ByteArray =
        WifiWire.MAGIC_BWF1 + byteArrayOf(kind.toByte()) + body()

    /**
     * Two messages are equal exactly when their encoded bytes match, so equal fields always mean
     * equal wire bytes.
     */
    override fun equals(other: Any?): Boolean =
        other is Bwf && encode().contentEquals(other.encode())

    /**
     * Matches equals by hashing the same encoded bytes, which are rebuilt on every call.
     */
    override fun hashCode(): Int = encode().contentHashCode()

    /**
     * Prints only the kind, so ticket, challenge and address bytes never appear in logs.
     */
    override fun toString(): String = "Bwf(kind=$kind)"

    /**
     * CAPS kind=1: the peer's Wi-Fi hop capabilities and free host/guest slots.
     *
     * The bearer bits:
     * - bit0 [awareEligible]: Wi-Fi Aware.
     * - bit1 [awareInstantMode]: Wi-Fi Aware Instant Communication Mode (ICM).
     * - bit2 [directGroupOwner]: the direct bearer as Group Owner.
     * - bit3 [directClient]: the direct bearer as client.
     */
    class Caps(
        val bearers: Int,
        val freeHost: Int,
        val freeGuest: Int,
        reserved: Int = 0,
    ) : Bwf() {
        /**
         * The bearers value fits in the low four bits. The reserved byte must be 0 and is always
         * written as 0.
         */
        init {
            needRange(bearers, 0..0x0F, "CAPS bearers")
            needRange(freeHost, 0..7, "CAPS freeHost")
            needRange(freeGuest, 0..7, "CAPS freeGuest")
            when (reserved) {
                0 -> Unit
                else -> fieldFail("CAPS reserved")
            }
        }

        val awareEligible: Boolean get() = bearers and BEARER_AWARE != 0
        val awareInstantMode: Boolean get() = bearers and BEARER_AWARE_ICM != 0
        val directGroupOwner: Boolean get() = bearers and BEARER_DIRECT_GO != 0
        val directClient: Boolean get() = bearers and BEARER_DIRECT_CLIENT != 0

        override val kind: Int get() = 1

        /**
         * Four bytes: bearers, freeHost, freeGuest, then the zero reserved byte.
         */
        override fun body(): ByteArray = byteArrayOf(bearers.toByte(), freeHost.toByte(), freeGuest.toByte(), 0)

        companion object {
            const val BEARER_AWARE = 0x01
            const val BEARER_AWARE_ICM = 0x02
            const val BEARER_DIRECT_GO = 0x04
            const val BEARER_DIRECT_CLIENT = 0x08
        }
    }

    /** HOST kind=2: status 0 offers nothing; status 1 carries one bearer offer for [ticket]. */
    class Host(
        val status: Int,
        val bearer: Int,
        ticket: ByteArray,
        val validMs: Int,
        val freqMhz: Int,
        reserved: Int = 0,
    ) : Bwf() {
        /**
         * Copies in and out, so later changes to the caller's array cannot alter the encoded
         * bytes.
         */
        private val ticketBytes = ticket.copyOf()
        val ticket: ByteArray get() = ticketBytes.copyOf()

        init {
            needSize(ticket, 8, "HOST ticket")
            when (status) {
                0, 1 -> {}
                else -> fieldFail("HOST status")
            }
            // Bearer 1 is Wi-Fi Aware, bearer 2 is the direct bearer.
            when (bearer) {
                1, 2 -> {}
                else -> fieldFail("HOST bearer")
            }
            // The 0..65535 range lets toShort() keep all 16 bits; 40000 is written as 0x9C40.
            needRange(validMs, 0..65535, "HOST validMs")
            needRange(freqMhz, 0..65535, "HOST freqMhz")
            when (reserved) {
                0 -> {}
                else -> fieldFail("HOST reserved")
            }
            // An offer must stay valid for 1 to 20000 ms.
            if (status == 1) {
                if (validMs !in 1..20000) fieldFail("HOST validMs")
            }
            // An empty reply must carry zero validMs and zero freqMhz.
            if (status == 0 && (validMs != 0 || freqMhz != 0)) {
                fieldFail("HOST status 0 offers nothing")
            }
            // Bearer 1 never carries a frequency.
            if (bearer == 1 && freqMhz != 0) {
                fieldFail("HOST aware frequency")
            }
            // For bearer 2, 0 means no frequency; any other value must be at least 4900.
            if (bearer == 2 && freqMhz != 0) {
                if (freqMhz < 4900) fieldFail("HOST direct frequency")
            }
        }

        override val kind: Int get() = 2

        /**
         * 16 bytes, big-endian by ByteBuffer default: status, bearer, ticket[8], validMs u16,
         * freqMhz u16, zero u16.
         */
        override fun body(): ByteArray =
            ByteBuffer.allocate(1 + 1 + 8 + 2 + 2 + 2)
                .put(status.toByte())
                .put(bearer.toByte())
                .put(ticketBytes)
                .putShort(validMs.toShort())
                .putShort(freqMhz.toShort())
                .putShort(0)
                .array()
    }

    /** DECLINE kind=3: declines the offer for [ticket] with a reason in 1..7. */
    class Decline(
        ticket: ByteArray,
        val reason: Int,
    ) : Bwf() {
        private val ticketBytes = ticket.copyOf()
        val ticket: ByteArray get() = ticketBytes.copyOf()

        init {
            needSize(ticket, 8, "DECLINE ticket")
            needRange(reason, 1..7, "DECLINE reason")
        }

        override val kind: Int get() = 3

        /**
         * 9 bytes: ticket[8], then the reason byte.
         */
        override fun body(): ByteArray =
            ByteBuffer.allocate(8 + 1)
                .put(ticketBytes)
                .put(reason.toByte())
                .array()
    }

    /** PICK kind=4: picks the offer for [ticket], with a 16-byte challenge. */
    class Pick(
        ticket: ByteArray,
        challenge: ByteArray,
    ) : Bwf() {
        private val ticketBytes = ticket.copyOf()
        private val challengeBytes = challenge.copyOf()
        val ticket: ByteArray get() = ticketBytes.copyOf()
        val challenge: ByteArray get() = challengeBytes.copyOf()

        init {
            needSize(ticket, 8, "PICK ticket")
            needSize(challenge, 16, "PICK challenge")
        }

        override val kind: Int get() = 4

        /**
         * 24 bytes: ticket[8], then challenge[16].
         */
        override fun body(): ByteArray =
            ByteBuffer.allocate(8 + 16)
                .put(ticketBytes)
                .put(challengeBytes)
                .array()
    }

    /** READY kind=7: carries the receive ceiling, family cap and transport budget in kbps. */
    class Ready(val recvCeilingKbps: Int, val familyCapKbps: Int, val transportBudgetKbps: Int, reserved: Int = 0) :
        Bwf() {
        init {
            needRange(recvCeilingKbps, 0..65535, "READY recvCeilingKbps")
            needRange(familyCapKbps, 0..65535, "READY familyCapKbps")
            needRange(transportBudgetKbps, 0..65535, "READY transportBudgetKbps")
            when (reserved) {
                0 -> {}
                else -> fieldFail("READY reserved")
            }
        }

        override val kind: Int get() = 7

        /**
         * 8 bytes: three big-endian u16 values, then a zero u16.
         */
        override fun body(): ByteArray =
            ByteBuffer.allocate(8)
                .putShort(recvCeilingKbps.toShort())
                .putShort(familyCapKbps.toShort())
                .putShort(transportBudgetKbps.toShort())
                .putShort(0)
                .array()
    }

    /** ARMED kind=5: carries only the [ticket]. */
    class Armed(ticket: ByteArray) : Bwf() {
        private val ticketBytes = ticket.copyOf()
        val ticket: ByteArray get() = ticketBytes.copyOf()

        init {
            needSize(ticket, 8, "ARMED ticket")
        }

        override val kind: Int get() = 5

        /**
         * 8 bytes: the ticket alone.
         */
        override fun body(): ByteArray = ticket.copyOf()
    }

    /** BIND kind=6: binds the connection to the [ticket] and a role of 1 or 2. */
    class Bind(val role: Int, ticket: ByteArray) : Bwf() {
        private val ticketBytes = ticket.copyOf()
        val ticket: ByteArray get() = ticketBytes.copyOf()

        init {
            needRange(role, 1..2, "BIND role")
            needSize(ticket, 8, "BIND ticket")
        }

        override val kind: Int get() = 6

        /**
         * 9 bytes: the role byte, then ticket[8].
         */
        override fun body(): ByteArray = byteArrayOf(role.toByte()) + ticket
    }

    /** CREDS kind=11: the [ticket], a port and a non-zero IPv4 address. */
    class Creds(ticket: ByteArray, val port: Int, ipv4: ByteArray) : Bwf() {
        private val ticketBytes = ticket.copyOf()
        private val ipv4Bytes = ipv4.copyOf()
        val ticket: ByteArray get() = ticketBytes.copyOf()
        val ipv4: ByteArray get() = ipv4Bytes.copyOf()

        init {
            needSize(ticket, 8, "CREDS ticket")
            needRange(port, 1..65535, "CREDS port")
            needSize(ipv4, 4, "CREDS ipv4")
            // An address of all zero bytes is rejected.
            if (ipv4.all { it == 0.toByte() }) fieldFail("CREDS ipv4 is 0.0.0.0")
        }

        override val kind: Int get() = 11

        /**
         * 14 bytes: ticket[8], port u16 big-endian, then the IPv4 bytes in the order given. Port
         * 443 becomes 0x01BB.
         */
        override fun body(): ByteArray =
            ByteBuffer.allocate(8 + 2 + 4)
                .put(ticketBytes).putShort(port.toShort()).put(ipv4Bytes).array()

        /**
         * The 0xFF mask prints bytes as unsigned, so byte -64 becomes 192.
         */
        val ipv4Text: String get() = ipv4Bytes.joinToString(".") { (it.toInt() and 0xFF).toString() }
    }

    /** CLOSE kind=10: carries a one-byte reason. */
    class Close(val reason: Int) : Bwf() {
        init {
            // Any 0..255 value fits one byte; 200 is stored as byte -56 and sent as 0xC8.
            needRange(reason, 0..255, "CLOSE reason")
        }

        override val kind: Int get() = 10

        override fun body(): ByteArray = byteArrayOf(reason.toByte())
    }

    /** RESUME kind=9: a u32 generation, the [ticket] and the next E2E and mesh values. */
    class Resume(val gen: Long, ticket: ByteArray, val e2eNext: Long, val meshNext: Long) : Bwf() {
        private val ticketBytes = ticket.copyOf()
        val ticket: ByteArray get() = ticketBytes.copyOf()

        init {
            needSize(ticket, 8, "RESUME ticket")
            // gen must fit a non-zero u32. The next values must not be negative.
            needRange(gen, 1L..4294967295L, "RESUME gen")
            needRange(e2eNext, 0L..Long.MAX_VALUE, "RESUME e2eNext")
            needRange(meshNext, 0L..Long.MAX_VALUE, "RESUME meshNext")
        }

        override val kind: Int get() = 9

        /**
         * 28 bytes. toInt() keeps the low 32 bits, so gen 4294967295 goes out as FF FF FF FF.
         */
        override fun body(): ByteArray =
            ByteBuffer.allocate(4 + 8 + 8 + 8)
                .putInt(gen.toInt())
                .put(ticketBytes)
                .putLong(e2eNext)
                .putLong(meshNext)
                .array()
    }

    /** SWITCH kind=8: a u32 generation, the [ticket] and the E2E and mesh boundaries. */
    class Switch(val gen: Long, ticket: ByteArray, val e2eBoundary: Long, val meshBoundary: Long) : Bwf() {
        private val ticketBytes = ticket.copyOf()
        val ticket: ByteArray get() = ticketBytes.copyOf()

        init {
            needSize(ticket, 8, "SWITCH ticket")
            // Same rules as RESUME: gen is a non-zero u32 and the boundaries are non-negative.
            needRange(gen, 1L..4294967295L, "SWITCH gen")
            needRange(e2eBoundary, 0L..Long.MAX_VALUE, "SWITCH e2eBoundary")
            needRange(meshBoundary, 0L..Long.MAX_VALUE, "SWITCH meshBoundary")
        }

        override val kind: Int get() = 8

        /**
         * Same 28-byte layout as RESUME.
         */
        override fun body(): ByteArray =
            ByteBuffer.allocate(4 + 8 + 8 + 8)
                .putInt(gen.toInt())
                .put(ticketBytes)
                .putLong(e2eBoundary)
                .putLong(meshBoundary)
                .array()
    }
}
