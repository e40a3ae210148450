package com.example.bluetoothtest

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The displayed code's state machine, guarded by one monitor: generating a
 * code, advertising it (`livePayload`), a client's tag match (reservation),
 * the attestation outcome (`commit`), and the close/expiry events that end it.
 *
 * [MAX_ATTEMPTS] bounds sign attempts, [MAX_SEEN] bounds the per-code
 * ephemeral window, [LIFETIME_MS] expires the code, [RESERVATION_MS] is how
 * long a reservation holds.
 */
class QrCodeDisplay(
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val random: (ByteArray) -> Unit = SecureRandom()::nextBytes,
    private val budget: Bmh3SigningBudget = Bmh3Policy.meetBudget,
    /** Display-lifecycle sink. */
    var events: QrDisplayEvents = QrDisplayEvents.NONE,
) {
    companion object {
        /** Sign attempts allowed per code before it ends. */
        const val MAX_ATTEMPTS = 3

        /** Per-code seen-ephemeral window; exceeding it refuses further attempts. */
        const val MAX_SEEN = 32

        /** Lifetime of a shown code: five minutes. */
        const val LIFETIME_MS = 300_000L

        /** How long a reservation holds before another connection may reclaim it. */
        const val RESERVATION_MS = 45_000L
    }

    /** Lifecycle of a shown code. */
    enum class Phase { LIVE, RESERVED, CONSUMED }

    private class Code(
        val payload: Bvmid2Payload,
        val createdMs: Long,
    ) {
        var attempts = 0
        var owner: QrConnectionGate? = null
        var reservedAtMs = 0L
        var phase = Phase.LIVE
        val tagKey: ByteArray = Bmh3Crypto.qrTagKey(payload.kQr)
        val binding: ByteArray = Bmh3Crypto.advertBinding(payload.rdi, 0, null)
        val seenEphemerals = HashSet<String>()
    }

    private var current: Code? = null

    @Volatile
    var screenOnlyReachable = false

    /** Show a new code. Replaces any previous. */
    @Synchronized
    fun show(
        fingerprint: IdentityFingerprint,
        rdi: ByteArray,
    ): Bvmid2Payload {
        end("replaced")
        val kQr = ByteArray(32)
        do {
            random(kQr)
        } while (kQr.all { it == 0.toByte() })
        val payload = Bvmid2Payload(fingerprint, kQr, rdi)
        kQr.fill(0)
        current = Code(payload, clockMs())
        return payload
    }

    /** Close the code. */
    @Synchronized
    fun leave() = end("left")

    /** Feed the current local Rdi: a rotation invalidates the code. */
    @Synchronized
    fun onRdiChanged(newRdi: ByteArray) {
        val code = current ?: return
        if (!code.payload.rdi.contentEquals(newRdi)) end("id_changed")
    }

    /**
     * What the service starts advertising — null when no code may be
     * broadcast (expired, id changed, already scanned). A RESERVED code keeps advertising.
     */
    @Synchronized
    fun livePayload(): Bvmid2Payload? {
        expireIfDue()
        val code = current ?: return null
        if (code.phase != Phase.LIVE && code.phase != Phase.RESERVED) {
            return null
        }
        return code.payload
    }

    @Synchronized
    fun hasCode(): Boolean {
        expireIfDue()
        return current != null
    }

    /** Current phase, or null when no code is shown. */
    @Synchronized
    fun phase(): Phase? {
        expireIfDue()
        return current?.phase
    }

    /** A fresh gate per attempted connection. */
    fun newGate() = QrConnectionGate(this)

    /**
     * The contact tag for the displayed code, with its tag-match hook bound to
     * `gate`; null when no code is shown.
     */
    @Synchronized
    fun tagCheck(gate: QrConnectionGate): Bmh3ContactTag? {
        expireIfDue()
        val code = current ?: return null
        return Bmh3ContactTag(
            key = code.tagKey,
            binding = code.binding,
            qrGate = gate.bind(code.createdMs, code.payload.rdiHex),
        )
    }

    /**
     * Tag match for one connection. Each ephemeral is accepted once; the
     * signing budget is spent before a [Bmh3Purpose.LINK] sign, which reserves
     * the code. A [Bmh3Purpose.END_TO_END] ask on the gate that holds the LINK
     * reservation passes free. Throws (→ no sign) once consumed, expired or busy.
     */
    @Synchronized
    internal fun reserve(
        gate: QrConnectionGate,
        codeId: Long,
        purpose: Bmh3Purpose,
        ephemeral: ByteArray,
    ) {
        expireIfDue()
        val code = current ?: throw Bmh3Failure("qr expired")
        if (code.createdMs != codeId) throw Bmh3Failure("qr expired")
        val digest =
            MessageDigest
                .getInstance("SHA-256")
                .digest(ephemeral)
                .joinToString("") { "%02x".format(it) }
        if (!code.seenEphemerals.add(digest)) throw Bmh3Failure("replay")
        if (code.seenEphemerals.size > MAX_SEEN) throw Bmh3Failure("qr attempts")
        when (code.phase) {
            Phase.CONSUMED -> {
                // A consumed code's tag was presented again.
                QrMeet.visit.onReuseAlert()
                events.onReuseAlert()
                throw Bmh3Failure("qr consumed")
            }
            Phase.RESERVED -> {
                val sameLink = code.owner === gate
                if (sameLink && purpose == Bmh3Purpose.END_TO_END && gate.linkReserved) return
                if (clockMs() - code.reservedAtMs < RESERVATION_MS) throw Bmh3Failure("qr busy")
                // Stale reservation: reclaim it.
                code.owner = null
                code.phase = Phase.LIVE
            }
            Phase.LIVE -> {}
        }
        if (purpose != Bmh3Purpose.LINK) throw Bmh3Failure("qr end-to-end without link")
        if (code.attempts >= MAX_ATTEMPTS) {
            end("attempt_cap")
            throw Bmh3Failure("qr attempts")
        }
        budget.spend()
        code.attempts++
        code.phase = Phase.RESERVED
        code.owner = gate
        code.reservedAtMs = clockMs()
        gate.linkReserved = true
    }

    /** Consume the code when `gate` holds its reservation. */
    @Synchronized
    internal fun commit(
        gate: QrConnectionGate,
        codeId: Long,
        peer: IdentityFingerprint,
    ): Boolean {
        val code = current ?: return false
        if (code.createdMs != codeId) return false
        if (!(code.phase == Phase.RESERVED && code.owner === gate)) return false
        code.phase = Phase.CONSUMED
        code.owner = null
        events.onScanCompleted(peer)
        return true
    }

    @Synchronized
    internal fun release(
        gate: QrConnectionGate,
        codeId: Long,
    ) {
        val code = current ?: return
        if (code.createdMs != codeId) return
        if (code.phase == Phase.RESERVED && code.owner === gate) {
            code.phase = Phase.LIVE
            code.owner = null
        }
    }

    private fun expireIfDue() {
        val code = current ?: return
        if (clockMs() - code.createdMs >= LIFETIME_MS) end("expired")
    }

    private fun end(reason: String) {
        val code = current ?: return
        current = null
        code.tagKey.fill(0)
        events.onCodeEnded(reason)
    }
}
