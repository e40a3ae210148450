/*
 * Drives the initiating side of a BMH3 handshake, one message at a time. message1 builds a
 * 122-byte first message. onMessage2 checks the responder's reply and picks the order from its
 * flag bit. The session then either finishes when message three is built (R_FIRST) or waits for
 * onMessage4 (I_FIRST). The fields msg1, order, peer and result enforce that call sequence, and
 * each accepted or produced part is passed to append in the order it occurs.
 */
package com.example.bluetoothtest

/**
 * Initiator half of a BMH3 handshake.
 *
 * With R_FIRST the responder reveals itself in message two and the initiator
 * completes with message three. With I_FIRST, which the initiator must allow
 * through [mayRevealFirst], message two carries no ciphertext, the initiator
 * reveals itself in message three and the responder follows with message four.
 */
class Bmh3Initiator(
    config: Bmh3Config,
    private val mayRevealFirst: Boolean = false,
    private val contactTag: Bmh3ContactTag? = null,
    private val intent: Int? = null,
    private val checkResponder: (Bmh3Peer) -> Unit = {},
    private val testMsg3Extensions: Bmh3Extensions? = null,
) : Bmh3Party(config, "Initiator") {
    // Stays empty until message1 runs; message1 uses this to refuse a second call, and onMessage2
    // uses it to refuse a call made before message one.
    private var msg1 = ByteArray(0)

    init {
        // Without a contact tag, the configured stranger identity, when one is set, becomes the
        // presented identity.
        if (contactTag == null) config.stranger?.let { presented = it }
    }

    val chosenOrder: Bmh3Order? get() = order

    /** Message one; may be produced only once. */
    fun message1(): ByteArray {
        check(msg1.isEmpty()) { "message1 already produced" }
        ephemeral = config.entropy.ephemeral()
        val n1 = config.entropy.nonce()
        // Header flag 1 advertises mayRevealFirst; the head is the header, a literal byte 1, the
        // ephemeral public key and the nonce.
        val head = header(1, if (mayRevealFirst) 1 else 0) + byteArrayOf(1) + ephemeral.publicBytes + n1
        // With a contact tag, the tag is computed over the head followed by 16 zero bytes; without
        // one, a random tag from entropy fills the slot instead.
        val tag = contactTag
            ?.let { Bmh3Crypto.contactTag(config.purpose, it.key, head + ByteArray(16), it.binding) }
            ?: config.entropy.randomTag()
        msg1 = head + tag
        // Fails if entropy or crypto returned values of unexpected length.
        check(msg1.size == 122)
        append(msg1)
        return msg1
    }

    /** Handles message two and returns message three. */
    fun onMessage2(message: ByteArray): ByteArray {
        // Requires message one to have been sent and no order chosen yet, so a repeated message
        // two is refused.
        check(msg1.isNotEmpty() && order == null) { "unexpected message2" }
        val flags = parseHeader(message, 2)
        // Only bit 0x01 may be set; when set it selects R_FIRST.
        if (flags and 0x01.inv() != 0) throw Bmh3Failure("reserved msg2 flags")
        if (message.size < 105) throw Bmh3Failure("short msg2")
        // The first 105 bytes are the fixed part, and bytes 8 to 72 of it are the responder's
        // 65-byte ephemeral key; the rest is sealed. For example, a 431-byte message leaves 326
        // sealed bytes, the only length R_FIRST accepts.
        val fixed = message.copyOf(105)
        val sealed = message.copyOfRange(105, message.size)
        val r2 = fixed.copyOfRange(8, 73)
        if (!Bmh3Crypto.isOnCurve(r2)) throw Bmh3Failure("ephemeral")
        if (r2.contentEquals(ephemeral.publicBytes)) throw Bmh3Failure("reflected ephemeral")
        // Only the fixed part is appended here; the opened block is appended after it has been
        // checked.
        append(fixed)
        deriveHandshakeKeys(r2)
        if (flags and 0x01 != 0) {
            order = Bmh3Order.R_FIRST
            if (sealed.size != 326) throw Bmh3Failure("msg2 length")
            val b = unseal(keyHsR2i, fixed, sealed)
            val responder = openBlock(ByteArray(0), b, "Responder", 2, Bmh3Order.R_FIRST)
            append(b)
            peer = responder
            checkResponder(responder)
            // A pseudonymous responder is accepted only when the presented identity is itself a
            // pseudonym.
            if (responder.pseudonymous && !presented.pseudonym) {
                throw Bmh3Failure("pseudonymous answerer to a real caller")
            }
            return buildMessage3(Bmh3Order.R_FIRST)
        }
        // The order is recorded before the I_FIRST checks, so a second message two is refused even
        // if one of the checks below fails.
        order = Bmh3Order.I_FIRST
        if (sealed.isNotEmpty()) throw Bmh3Failure("I_FIRST msg2 carries ciphertext")
        if (contactTag != null) throw Bmh3Failure("tag sent, I_FIRST answered")
        if (!mayRevealFirst) throw Bmh3Failure("I_FIRST refused")
        return buildMessage3(Bmh3Order.I_FIRST)
    }

    private fun buildMessage3(chosen: Bmh3Order): ByteArray {
        val h3 = header(3, 0)
        // testMsg3Extensions wins when given; otherwise only I_FIRST sends intent.
        val ext = testMsg3Extensions ?: if (chosen == Bmh3Order.I_FIRST) {
            Bmh3Extensions(intent = intent)
        } else {
            Bmh3Extensions.NONE
        }
        val b3 = buildBlock(h3, ext)
        val m3 = h3 + seal(keyHsI2r, h3, b3)
        append(h3)
        append(b3)
        // Under R_FIRST the responder is known from message two, so the result is set here; under
        // I_FIRST it stays null until message four.
        if (chosen == Bmh3Order.R_FIRST) {
            result = finishSession(requireNotNull(peer), chosen, true, false)
        }
        return m3
    }

    val isComplete: Boolean get() = result != null

    /** Message four, I_FIRST only. */
    fun onMessage4(message: ByteArray) {
        check(order == Bmh3Order.I_FIRST && result == null) { "unexpected message4" }
        val flags = parseHeader(message, 4)
        if (flags != 0) throw Bmh3Failure("reserved msg4 flags")
        // 334 bytes is the 8-byte header plus 326 sealed bytes, the same sealed length as an
        // R_FIRST message two.
        if (message.size != 334) throw Bmh3Failure("msg4 length")
        val h4 = message.copyOf(8)
        val b4 = unseal(keyHsR2i, h4, message.copyOfRange(8, message.size))
        val responder = openBlock(h4, b4, "Responder", 4, Bmh3Order.I_FIRST)
        append(h4)
        append(b4)
        peer = responder
        checkResponder(responder)
        result = finishSession(responder, Bmh3Order.I_FIRST, true, false)
    }

    // Throws until the session has finished, at message three for R_FIRST or at message four for
    // I_FIRST.
    fun result(): Bmh3Result = requireNotNull(result) { "handshake not complete" }
}
