/*
 * Runs the state machine for accepting a renewal ticket offer. An offer moves the phase to ARMING.
 * Server readiness within REGISTRATION_MS moves it to ARMED and starts advertising. A connection
 * must prove the ticket within PROOF_MS of its challenge, and a first-record bind from the proved
 * connection moves the phase to BOUND. tick has to be called periodically to enforce the
 * deadlines, all measured from the offer. Time comes only from the injected clockMs; the mutators
 * synchronize on the instance, and phase is volatile so it can be read without the lock.
 */
package com.example.bluetoothtest

class RenewalArmed(private val clockMs: () -> Long) {

    companion object {
        const val MAX_CONNECTIONS = 8
        const val ADVERT_MS = 7000L
        const val HARD_BOUND_MS = 12000L
        const val PROOF_MS = 1000L
        const val REGISTRATION_MS = 3000L
    }

    enum class Phase { IDLE, ARMING, ARMED, BOUND, DISARMED, FAILED }
    enum class ProofResult { CONFIRM, DROP }
    enum class BindResult { ACCEPT, IGNORE }

    sealed class Admission {
        data class Challenge(val connection: Long) : Admission()
        object Drop : Admission()
    }

    enum class Tick { NONE, REFUSE_REGISTRATION, STOP_ADVERT, DISARM, END_CALL }

    var ticket: Long = 0
        private set
    var receivedAtMs: Long = 0
        private set
    @Volatile var phase: Phase = Phase.IDLE
        private set
    private var advertising = false
    private var connections = 0
    private val challengedAtMs = HashMap<Long, Long>()
    private var provedConnection: Long? = null
    private var ticketUsed = false

    @Synchronized
    fun onOffer(ticket: Long, refusal: CallRenewalWire.Reason?): Boolean {
        // A refused offer, or one that arrives while an attempt is ARMING or ARMED, is rejected;
        // from any other phase, including BOUND and FAILED, the offer restarts every per-attempt
        // field.
        if (refusal != null || phase == Phase.ARMING || phase == Phase.ARMED) return false
        this.ticket = ticket
        receivedAtMs = clockMs()
        phase = Phase.ARMING
        advertising = false
        connections = 0
        challengedAtMs.clear()
        provedConnection = null
        ticketUsed = false
        return true
    }

    @Synchronized
    fun onServerReady(): Boolean {
        if (phase != Phase.ARMING) return false
        // Readiness that comes 3000 ms or more after the offer is refused, and tick then moves
        // ARMING to DISARMED.
        if (clockMs() - receivedAtMs >= REGISTRATION_MS) return false
        phase = Phase.ARMED
        advertising = true
        return true
    }

    @Synchronized
    fun onServerFailed() {
        if (phase == Phase.ARMING) {
            phase = Phase.DISARMED
        }
    }

    /**
     * Reads the volatile phase without locking; it returns true while an attempt is pending or
     * bound.
     */
    fun suspendsLiveness(): Boolean = phase == Phase.ARMING || phase == Phase.ARMED || phase == Phase.BOUND

    @Synchronized
    fun onConnection(connection: Long): Admission {
        // Once a connection has proved the ticket, or eight challenges have been issued, further
        // connections are dropped; closing a connection does not lower the count.
        if (phase != Phase.ARMED || provedConnection != null || connections >= MAX_CONNECTIONS) {
            return Admission.Drop
        }
        connections++
        challengedAtMs[connection] = clockMs()
        return Admission.Challenge(connection)
    }

    @Synchronized
    fun proofOverdue(connection: Long): Boolean {
        val challengedAt = challengedAtMs[connection] ?: return false
        // The proved connection is never reported as overdue.
        if (provedConnection == connection) return false
        return clockMs() - challengedAt >= PROOF_MS
    }

    @Synchronized
    fun onProof(connection: Long, ticket: Long, valid: Boolean): ProofResult {
        val challengedAt = challengedAtMs[connection] ?: return ProofResult.DROP
        // A failed proof forgets the challenge, so a retry on the same connection gets DROP, and
        // ticketUsed lets only one connection confirm.
        if (!valid || ticket != this.ticket || ticketUsed || phase != Phase.ARMED ||
            clockMs() - challengedAt >= PROOF_MS
        ) {
            challengedAtMs.remove(connection)
            return ProofResult.DROP
        }
        ticketUsed = true
        provedConnection = connection
        return ProofResult.CONFIRM
    }

    @Synchronized
    fun onConnectionClosed(connection: Long) {
        challengedAtMs.remove(connection)
    }

    @Synchronized
    fun onBind(connection: Long?, ticket: Long, firstRecord: Boolean): BindResult {
        // Only the first record from the proved connection that carries the current ticket can
        // bind.
        if (phase != Phase.ARMED || connection == null || connection != provedConnection || !firstRecord || ticket != this.ticket) {
            return BindResult.IGNORE
        }
        phase = Phase.BOUND
        advertising = false
        return BindResult.ACCEPT
    }

    @Synchronized
    fun onAbandoned(ticket: Long): Boolean {
        if (ticket != this.ticket || !suspendsLiveness()) return false
        phase = Phase.DISARMED
        advertising = false
        return true
    }

    @Synchronized
    fun tick(oldLinkAlive: Boolean): Tick {
        // With an offer at 0 ms, registration times out at 3000, advertising stops at 7000 and the
        // hard deadline falls at 12000.
        val elapsed = clockMs() - receivedAtMs
        if (phase == Phase.ARMING && elapsed >= REGISTRATION_MS) {
            phase = Phase.DISARMED
            return Tick.REFUSE_REGISTRATION
        }
        // The hard deadline is checked before the advert timeout, so a late tick returns the
        // terminal result.
        if (phase == Phase.ARMED && elapsed >= HARD_BOUND_MS) {
            return if (oldLinkAlive) {
                phase = Phase.DISARMED
                advertising = false
                Tick.DISARM
            } else {
                phase = Phase.FAILED
                advertising = false
                Tick.END_CALL
            }
        }
        if (phase == Phase.ARMED && advertising && elapsed >= ADVERT_MS) {
            advertising = false
            return Tick.STOP_ADVERT
        }
        return Tick.NONE
    }

    @Synchronized
    fun reset() {
        // FAILED, ARMING and ARMED are left unchanged here; FAILED is left only through a new
        // offer.
        if (phase == Phase.BOUND || phase == Phase.DISARMED) {
            phase = Phase.IDLE
        }
    }

}
