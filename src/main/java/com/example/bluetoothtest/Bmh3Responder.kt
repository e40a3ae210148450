package com.example.bluetoothtest

import com.example.bluetoothtest.Bmh3Order.I_FIRST
import com.example.bluetoothtest.Bmh3Order.R_FIRST

/**
 * Responder side of a BMH3 handshake. A matched contact tag (or mode
 * EVERYONE) gets the responder-first order; otherwise the initiator has
 * to speak first, and a message 1 that does not allow that is refused.
 */
class Bmh3Responder(
    config: Bmh3Config,
    private val mode: Bmh3ResponderMode = Bmh3ResponderMode.EVERYONE,
    private val tagChecks: List<Bmh3ContactTag> = emptyList(),
    private val opening: ByteArray? = null,
    private val replayCache: Bmh3ReplayCache? = null,
    // Called right after message 1, before the reply is built, and only
    // when the responder speaks first. The flag says whether a contact
    // tag matched.
    private val beforeReply: (knownTagMatched: Boolean) -> Unit = { },
    // Final say on admitting the initiator after message 3; a refusal
    // fails the handshake.
    private val admitInitiator: (
        claimed: Bmh3Peer, knownTagMatched: Boolean
    ) -> Boolean = { _, _ -> true }
) : Bmh3Party(config, "Responder") {
    val chosenOrder: Bmh3Order? get() = order
    var qrTagMatched = false
        private set
    var contactTagMatched = false
        private set

    private var started = false
    private var msg2Clear = ByteArray(0)
    val isComplete: Boolean get() = result != null

    fun onMessage1(message: ByteArray): ByteArray {
        // started is set before any parsing, so even a failed message 1 rules out a second
        // attempt.
        check(!started) { "message1 already handled" }
        started = true
        val reserved = parseHeader(message, 1)
        // Only bit 0 (initiator may speak first) is defined.
        if (reserved and 1.inv() != 0) throw Bmh3Failure("reserved msg1 flags")
        // Layout is an 8-byte header, suite byte at 8, 65-byte ephemeral at 9..73, body up to 105,
        // then a 16-byte tag at 106..121.
        if (message.size != 122) throw Bmh3Failure("msg1 length")
        if (message[8] != 1.toByte()) throw Bmh3Failure("suite")
        val peerEphemeral = message.copyOfRange(9, 74)
        if (!Bmh3Crypto.isOnCurve(peerEphemeral)) throw Bmh3Failure("ephemeral")
        // This runs after the curve check, so invalid points never take cache slots; an accepted
        // ephemeral stays recorded even if the handshake fails later.
        if (replayCache != null && !replayCache.firstUse(peerEphemeral)) throw Bmh3Failure("replay")

        val body = message.copyOf(106)
        val tag = message.copyOfRange(106, 122)
        // Every tag check is computed and compared, even after a match;
        // the first matching check with a QR gate is remembered.
        var matchedTag = false
        var seenQrGate: QrTagGate? = null
        for (check in tagChecks) {
            // The tag covers the whole 122-byte message with its tag field zeroed.
            val expected = Bmh3Crypto.contactTag(
                config.purpose, check.key,
                body + ByteArray(16), check.binding
            )
            if (Bmh3Crypto.constantTimeEquals(expected, tag)) {
                matchedTag = true
                if (check.qrGate != null && seenQrGate == null) seenQrGate = check.qrGate
            }
        }
        if (seenQrGate != null) {
            // Only the first matching gate is told, and only once.
            seenQrGate.onTagMatch(config.purpose, peerEphemeral)
            qrTagMatched = true
        }
        contactTagMatched = matchedTag
        val order = when {
            mode == Bmh3ResponderMode.EVERYONE -> R_FIRST
            contactTagMatched -> R_FIRST
            else -> I_FIRST
        }
        // A stranger in CONTACTS_ONLY mode whose message 1 did not set bit 0 is refused here.
        if (order == I_FIRST && (reserved and 1) == 0) throw Bmh3Failure("order conflict")

        // A throw from beforeReply aborts before order or an ephemeral is set, and this responder
        // cannot be reused.
        if (order == R_FIRST) beforeReply(contactTagMatched)

        this.order = order
        // Responder-first without a matched contact presents the stranger identity.
        if (order == R_FIRST && !contactTagMatched) {
            // With no stranger identity configured, the presented identity stays unchanged.
            config.stranger?.let { presented = it }
        }

        ephemeral = config.entropy.ephemeral()
        // A peer echoing our own ephemeral back is refused.
        if (ephemeral.publicBytes contentEquals peerEphemeral) throw Bmh3Failure("reflected ephemeral")
        val nonce = config.entropy.nonce()
        append(message)
        // Flag bit 0 tells the initiator that the responder speaks first.
        msg2Clear = header(2, if (order == R_FIRST) 1 else 0) +
            ephemeral.publicBytes + nonce
        append(msg2Clear)

        // Keys are derived after both cleartext messages enter the transcript, so they bind both.
        deriveHandshakeKeys(peerEphemeral)
        if (order == I_FIRST) {
            // Initiator speaks first: message 2 carries no sealed block.
            return msg2Clear
        }
        val block2 = buildBlock(byteArrayOf(), Bmh3Extensions(opening))
        append(block2)
        return msg2Clear + seal(keyHsR2i, msg2Clear, block2)
    }

    /** Returns message 4 for the initiator-first order, null for the
     * responder-first order, which is finished here. */
    fun onMessage3(message: ByteArray): ByteArray? {
        // A message 3 before message 1 is a usage error, not a protocol failure.
        val order = this.order ?: throw IllegalStateException("unexpected message3")
        check(result == null) { "handshake already complete" }
        if (parseHeader(message, 3) != 0) throw Bmh3Failure("reserved msg3 flags")
        // 334 bytes is the 8-byte header plus the sealed block.
        if (message.size != 334) throw Bmh3Failure("msg3 length")
        val header = message.copyOf(8)
        val block1 = unseal(keyHsI2r, header, message.copyOfRange(8, message.size))
        val peer = openBlock(header, block1, "Initiator", 3, order)
        // The transcript grows only after the block opens and parses.
        append(header)
        append(block1)
        // peer is kept even if admission below refuses it.
        this.peer = peer
        if (!admitInitiator(peer, contactTagMatched)) {
            throw Bmh3Failure(if (order == R_FIRST) "initiator refused" else "stranger gets a silent close")
        }

        if (order == R_FIRST) {
            // Responder-first ends here; no message 4 is sent.
            result = finishSession(peer, order, false, contactTagMatched, qrTagMatched)
            return null
        }

        val header4 = header(4, 0)
        val block2 = buildBlock(header4, Bmh3Extensions(opening))
        val message4 = header4 + seal(keyHsR2i, header4, block2)
        // header4 and block2 join the transcript before finishSession reads it.
        append(header4)
        append(block2)
        result = finishSession(peer, order, false, contactTagMatched, qrTagMatched)
        return message4
    }

    fun result(): Bmh3Result = requireNotNull(result) { "handshake not complete" }
}
