/*
 * Runs both ends of a Wi-Fi binding handshake on an already open socket. `host` and `guest` first
 * trade three plaintext frames under a 2 s deadline, then derive record keys from an ECDH secret
 * and a hash of the exact frame bytes. After that, each side sends a Bind and then a Ready record
 * and checks the peer's, under a 5 s deadline. Each failure is reported as a short stage string,
 * and any reader or writer already built is closed first. On success the caller gets a `Bound` and
 * owns its reader, writer and still-armed deadline input.
 */
package com.example.bluetoothtest

import java.io.BufferedOutputStream
import java.net.Socket
import java.net.SocketException
import java.security.MessageDigest

/**
 * BWU1 over a Wi-Fi socket: the plaintext frames 1-3 that bind the connection
 * to a ticket and fresh ephemeral keys, followed by the encrypted BWF1 Bind and
 * Ready records. The socket itself is never closed here.
 */
object WifiBinding {

    /**
     * Keeps the same deadline input that bounded the handshake. The record-phase deadline set
     * during binding is still armed here, so the caller must call `disarm` before using the reader
     * for longer.
     */
    class Bound(
        val socket: Socket,
        val reader: SecureRecordReader,
        val writer: SecureRecordWriter,
        val peerReady: Bwf.Ready,
        private val input: DeadlineInputStream,
    ) {
        /** Disarms the read deadline of the bound input. */
        @Throws(SocketException::class)
        fun disarm() = input.disarm()
    }

    /**
     * The stage strings the host reports are frame2, frame2_format, pre, ticket, point, ecdh,
     * frame3, keys, bind_write, bind_read, bind_check and ready.
     */
    sealed interface HostResult {
        class Ok(val bound: Bound) : HostResult
        /** Failed before the ticket was consumed. */
        class Rejected(val stage: String) : HostResult
        /** Failed after the ticket was consumed. */
        class FailedAfterTicket(val stage: String) : HostResult
    }

    /**
     * The guest has one failure kind, because it never consumes a ticket.
     */
    sealed interface GuestResult {
        class Ok(val bound: Bound) : GuestResult
        class Failed(val stage: String) : GuestResult
    }

    /**
     * Acceptor side: sends frame 1, checks frame 2 and consumes its ticket,
     * sends frame 3, derives the record keys and exchanges Bind (role 2) and
     * Ready records.
     */
    fun host(
        socket: Socket,
        acceptedAtNs: Long,
        uw: ByteArray,
        gate: TicketGate,
        ticket: ByteArray,
        localReady: Bwf.Ready,
        entropy: Bmh3Entropy = SecureBmh3Entropy,
        nanoTime: () -> Long = System::nanoTime,
    ): HostResult {
        // The reader and writer stay null until keys exist, so the failure helpers close only what
        // was actually created.
        var reader: SecureRecordReader? = null
        var writer: SecureRecordWriter? = null
        // `consumed` and `afterStage` let the outer catch choose between Rejected and
        // FailedAfterTicket for exceptions that no inner handler caught.
        var consumed = false
        var afterStage = "frame3"
        // The challenge is the first 16 bytes of a fresh nonce. If the entropy source fails, the
        // host is rejected before anything is written.
        val challenge = try { entropy.nonce() } catch (e: Exception) { return HostResult.Rejected("frame2") }.copyOf(16)
        return try {
            val frame1 = Bwu1Frame1(challenge).encode()
            val rawOut = socket.getOutputStream()
            rawOut.write(frame1); rawOut.flush()

            val input = DeadlineInputStream(socket, nanoTime)
            // The deadline counts from acceptance, not from now, so time already spent before this
            // call reduces the 2 s budget for frame 2.
            input.deadlineNs = acceptedAtNs + 2_000_000_000L
            // Frame 2 is read as exactly 126 bytes. A timeout, an early end of stream or any other
            // read failure is reported as frame2.
            val frame2 = try { input.readFully(126) } catch (e: Exception) { return HostResult.Rejected("frame2") }
            val parsed = try { WifiWire.decodeBwu1Frame2(frame2) } catch (e: WifiWireException) {
                return HostResult.Rejected("frame2_format")
            }
            // pre before the gate: a wrong pre must not consume a ticket.
            if (!WifiKeys.preMatches(uw, parsed, challenge)) return HostResult.Rejected("pre")
            // This is the first point where the handshake has a side effect outside the socket.
            if (!gate.tryConsume(parsed.ticket)) return HostResult.Rejected("ticket")
            // From now on, an uncaught exception in the outer catch becomes FailedAfterTicket.
            consumed = true

            // From here on, every failure is reported as FailedAfterTicket.
            if (!Bmh3Crypto.isOnCurve(parsed.ephemeral)) return hostAfterTicket(reader, writer, "point")

            // The host generates its own ephemeral key only after the guest's point has passed the
            // curve check.
            val eph = entropy.ephemeral()
            val nH = entropy.nonce()
            val frame3 = Bwu1Frame3(eph.publicBytes, nH).encode()
            // Frame 3 goes out before ECDH. If this write throws, the outer catch reports frame3,
            // because afterStage has not yet moved on.
            rawOut.write(frame3); rawOut.flush()

            val dh = try { WifiKeys.dh(eph.privateKey, parsed.ephemeral) } catch (e: Bmh3Failure) {
                return hostAfterTicket(reader, writer, "ecdh")
            }
            afterStage = "keys"
            // Both sides hash the raw bytes of frames 1-3 in the same order, so any byte that
            // differs in transit yields different keys.
            val th = WifiKeys.transcriptHash(frame1, frame2, frame3)
            // The shared secret is zeroed in `finally` even when key derivation throws.
            val keys = try { WifiKeys.bindKeys(uw, parsed.ticket, th, dh) } finally { dh.fill(0) }
            val boundWriter: SecureRecordWriter
            val boundReader: SecureRecordReader
            try {
                // The host passes false to `sendKey` and `receiveKey`, while the guest passes
                // true. The keys object is closed in `finally` once both record endpoints have
                // been built from it.
                boundWriter = SecureRecordWriter(BufferedOutputStream(socket.getOutputStream(), 65536), keys.sendKey(false))
                // The reader wraps the same deadline input, so record reads stay bounded by the
                // deadline changes that follow.
                boundReader = SecureRecordReader(input, keys.receiveKey(false)).apply { acceptWifi = true }
            } finally {
                keys.close()
            }
            // These are assigned only after both constructors succeed, so a failure from here on
            // closes both of them.
            reader = boundReader
            writer = boundWriter
            // `stage` advances before each step, so the inner catch names the step that threw.
            var stage = "bind_write"
            try {
                // Record phase: 5 s from acceptance.
                input.deadlineNs = acceptedAtNs + 5_000_000_000L
                // The host binds as role 2 and expects the peer's Bind to carry role 1.
                boundWriter.write(SecureRecordType.BWF1, Bwf.Bind(2, ticket).encode())
                boundWriter.flush()
                stage = "bind_read"
                val record = boundReader.read()
                stage = "bind_check"
                if (record.type != SecureRecordType.BWF1) return hostAfterTicket(reader, writer, "bind_check")
                val remote = WifiWire.decodeBwf1(record.payload) as? Bwf.Bind
                    ?: return hostAfterTicket(reader, writer, "bind_check")
                // `MessageDigest.isEqual` compares the echoed ticket with the `ticket` argument in
                // time that does not depend on where the bytes differ.
                if (remote.role != 1 || !MessageDigest.isEqual(remote.ticket, ticket)) {
                    return hostAfterTicket(reader, writer, "bind_check")
                }
                stage = "ready"
                // Each side writes its Ready before reading the peer's, so neither waits on the
                // other.
                boundWriter.write(SecureRecordType.BWF1, localReady.encode())
                boundWriter.flush()
                val readyRecord = boundReader.read()
                if (readyRecord.type != SecureRecordType.BWF1) return hostAfterTicket(reader, writer, "ready")
                // A BWF1 record that decodes to something other than Ready fails as ready.
                val peerReady = WifiWire.decodeBwf1(readyRecord.payload) as? Bwf.Ready
                    ?: return hostAfterTicket(reader, writer, "ready")
                // On success the reader and writer are handed over open, and nothing here closes
                // them.
                HostResult.Ok(Bound(socket, boundReader, boundWriter, peerReady, input))
            } catch (e: Exception) {
                // Exceptions from encryption, I/O or decoding in the record phase land here,
                // tagged with the last stage reached.
                hostAfterTicket(reader, writer, stage)
            }
        } catch (e: Exception) {
            // Before the ticket was consumed, any failure is a plain rejection.
            if (consumed) hostAfterTicket(reader, writer, afterStage) else HostResult.Rejected("frame2")
        }
    }

    /** Best-effort close of the record reader and writer; failures are ignored. */
    private fun closeHostKeys(reader: SecureRecordReader?, writer: SecureRecordWriter?) {
        // Each close sits in its own catch, so a throwing reader close still lets the writer
        // close.
        try { reader?.close() } catch (e: Throwable) {}
        try { writer?.close() } catch (e: Throwable) {}
    }

    /** Closes the record reader and writer, then reports a failure after the ticket was consumed. */
    private fun hostAfterTicket(
        reader: SecureRecordReader?,
        writer: SecureRecordWriter?,
        stage: String,
    ): HostResult.FailedAfterTicket {
        closeHostKeys(reader, writer)
        return HostResult.FailedAfterTicket(stage)
    }

    /**
     * Guest side: reads frame 1, sends frame 2 with its ticket, reads frame 3,
     * derives the record keys and exchanges Bind (role 1) and Ready records.
     */
    fun guest(
        socket: Socket,
        connectedAtNs: Long,
        uw: ByteArray,
        ticket: ByteArray,
        localReady: Bwf.Ready,
        entropy: Bmh3Entropy = SecureBmh3Entropy,
        nanoTime: () -> Long = System::nanoTime,
    ): GuestResult {
        var reader: SecureRecordReader? = null
        var writer: SecureRecordWriter? = null
        return try {
            val deadline = DeadlineInputStream(socket, nanoTime)
            deadline.deadlineNs = connectedAtNs + 2_000_000_000L
            // Frame 1 is exactly 21 bytes and must arrive within 2 s of the connection.
            val frame1 = try { deadline.readFully(21) } catch (e: Exception) { return GuestResult.Failed("frame1") }
            val challenge = try { WifiWire.decodeBwu1Frame1(frame1).challenge } catch (e: WifiWireException) {
                return GuestResult.Failed("frame1")
            }

            val eph = entropy.ephemeral()
            val nG = entropy.nonce()
            // `pre` ties the guest's key, ticket, nonce and the host's challenge together. The
            // host checks it with `preMatches` before consuming the ticket.
            val pre = WifiKeys.pre(uw, ticket, challenge, eph.publicBytes, nG)
            val frame2 = Bwu1Frame2(ticket, eph.publicBytes, nG, pre).encode()
            val output = socket.getOutputStream()
            output.write(frame2); output.flush()

            // Unlike the other deadlines, frame 3 gets 2 s from when frame 2 was sent, not from
            // when the connection was made.
            deadline.deadlineNs = nanoTime() + 2_000_000_000L
            // Frame 3 is read as exactly 102 bytes.
            val frame3Bytes = try { deadline.readFully(102) } catch (e: Exception) {
                return GuestResult.Failed("frame3")
            }
            val frame3 = try { WifiWire.decodeBwu1Frame3(frame3Bytes) } catch (e: WifiWireException) {
                return GuestResult.Failed("frame3")
            }
            // A point that is not on the curve fails before ECDH is attempted.
            if (!Bmh3Crypto.isOnCurve(frame3.ephemeral)) return GuestResult.Failed("point")
            val dh = try { WifiKeys.dh(eph.privateKey, frame3.ephemeral) } catch (e: Bmh3Failure) {
                return GuestResult.Failed("ecdh")
            }
            val th = WifiKeys.transcriptHash(frame1, frame2, frame3Bytes)
            val keys = try { WifiKeys.bindKeys(uw, ticket, th, dh) } finally { dh.fill(0) }
            val boundWriter: SecureRecordWriter
            val boundReader: SecureRecordReader
            try {
                boundWriter = SecureRecordWriter(BufferedOutputStream(socket.getOutputStream(), 65536), keys.sendKey(true))
                boundReader = SecureRecordReader(deadline, keys.receiveKey(true)).apply { acceptWifi = true }
            } finally {
                keys.close()
            }
            reader = boundReader
            writer = boundWriter
            var stage = "bind_write"
            try {
                // Record phase: 5 s from connection.
                deadline.deadlineNs = connectedAtNs + 5_000_000_000L
                boundWriter.write(SecureRecordType.BWF1, Bwf.Bind(1, ticket).encode())
                boundWriter.flush()
                stage = "bind_read"
                val record = boundReader.read()
                stage = "bind_check"
                if (record.type != SecureRecordType.BWF1) return guestFailed(reader, writer, "bind_check")
                val remote = WifiWire.decodeBwf1(record.payload) as? Bwf.Bind
                    ?: return guestFailed(reader, writer, "bind_check")
                // The guest expects role 2 and its own ticket echoed back.
                if (remote.role != 2 || !MessageDigest.isEqual(remote.ticket, ticket)) {
                    return guestFailed(reader, writer, "bind_check")
                }
                stage = "ready"
                boundWriter.write(SecureRecordType.BWF1, localReady.encode())
                boundWriter.flush()
                val readyRecord = boundReader.read()
                if (readyRecord.type != SecureRecordType.BWF1) return guestFailed(reader, writer, "ready")
                val peerReady = WifiWire.decodeBwf1(readyRecord.payload) as? Bwf.Ready
                    ?: return guestFailed(reader, writer, "ready")
                GuestResult.Ok(Bound(socket, boundReader, boundWriter, peerReady, deadline))
            } catch (e: Exception) {
                guestFailed(reader, writer, stage)
            }
        } catch (e: Exception) {
            // Any uncaught exception, such as an entropy or write failure, is reported as frame1
            // whatever step it came from.
            GuestResult.Failed("frame1")
        }
    }

    /**
     * Closes the reader and writer the same way `closeHostKeys` does, ignoring any failure.
     */
    private fun closeGuestKeys(reader: SecureRecordReader?, writer: SecureRecordWriter?) {
        try { reader?.close() } catch (e: Throwable) {}
        try { writer?.close() } catch (e: Throwable) {}
    }

    private fun guestFailed(
        reader: SecureRecordReader?,
        writer: SecureRecordWriter?,
        stage: String,
    ): GuestResult.Failed {
        // The reader and writer are closed before the failure is returned, so the caller only has
        // to deal with the socket.
        closeGuestKeys(reader, writer)
        return GuestResult.Failed(stage)
    }
}
