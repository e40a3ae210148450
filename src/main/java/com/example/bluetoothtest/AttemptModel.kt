/*
 * Runs one Wi-Fi connection attempt over the Aware or the direct bearer as a state machine that
 * only turns events into effects for its caller to carry out. handle() first drops events from
 * another generation and events after DONE. It then gives commands, the attempt deadline,
 * declines, send failures and link loss fixed outcomes, and passes everything else to the Aware or
 * direct path. On Aware, the guest knocks with random nonces, the host answers each valid knock
 * with a random challenge, the guest picks a peer whose challenge verified, and ARMED from the
 * host lets both request the data path. On direct, the guest connects once it holds the host's
 * creds and has joined its network. Every path then binds sockets and hands off, and every
 * terminal path goes through end(), where counters gathered on the way have already chosen a
 * penalty class.
 */
package com.example.bluetoothtest

import java.security.MessageDigest

/**
 * One connection attempt as a state machine: each [AttemptEvent] goes in and
 * the [AttemptEffect]s to carry out come back. Nothing in here performs I/O.
 */
class AttemptModel(
    val role: AttemptRole,
    val generation: Long,
    /** Whether a data path whose band cannot be judged may still be used. */
    private val acceptsUnverifiedBand: Boolean,
    /** Fills the given buffer with random bytes. */
    private val random: (ByteArray) -> Unit,
    private val bearer: WifiBearer = WifiBearer.AWARE,
    /** Passed to [AwareBand.judge] as its strictness flag. */
    private val bandStrict: Boolean = false,
) {
    /**
     * The current step, written only inside this class. Guards in handleAwareDown, sessionFailed,
     * dataPath and handleDirect compare ordinals, so changing the declaration order of Phase
     * changes which events those guards drop.
     */
    var phase = Phase.IDLE
        private set
    /**
     * True once end() has run; handle() then returns nothing for every later event.
     */
    val ended: Boolean get() = phase == Phase.DONE
    // outcome memory — these feed the classification on end()
    private var anyVerified = false // a received challenge verified correctly
    private var badChallenges = 0 // received challenges that failed verification
    /**
     * Counts knock slots freed in resendKnocks; like badChallenges it only matters while
     * anyVerified is false.
     */
    private var evicted = 0 // knock slots abandoned after the last resend
    /**
     * Repeated knocks are counted as well. Only a count of zero matters, because it turns the
     * host's PICK timeout into NO_PENALTY.
     */
    private var verifiedKnocks = 0 // valid knocks received
    /**
     * Counts every accepted socket, including those closed over the cap, so bindFinished compares
     * failures against every accept so far.
     */
    private var accepted = 0 // sockets accepted (the cap counter)
    private var resolvedFailures = 0 // accepted sockets rejected before a ticket
    private var ticketBurnt = false // a bind failed after the ticket
    // guest
    private val knocked = linkedMapOf<Int, KnockState>()
    /**
     * Ordinals admitted while all four slots were busy, taken from the front as slots free up.
     */
    private val waiting = ArrayDeque<Int>()
    /**
     * Entries are never removed, so an evicted peer that is discovered again is not knocked a
     * second time; at most 16 ordinals get in.
     */
    private val admitted = HashSet<Int>()
    /**
     * Set by the guest in challengeIn and by the host in pickIn. Once set, discovery, resends and
     * further challenges stop mattering.
     */
    private var picked: Int? = null
    /**
     * Set only together with picked in challengeIn; armedIn requires it before acting on ARMED.
     */
    private var pickSent = false
    /**
     * Keeps at most one KNOCK_RESEND timer pending: it is set when the timer is armed and cleared
     * when the timer fires or a pick cancels it.
     */
    private var resendArmed = false
    /**
     * Counts first knocks and resends alike, but only resends check it against
     * MAX_KNOCK_SENDS_TOTAL, so a first knock from knock() is always sent.
     */
    private var knockSendsTotal = 0
    // host: challenge memory, bounded and dedup-keyed
    private val issued = ArrayList<Issued>()
    // direct bearer
    private var sessionStarted = false
    /**
     * Direct host only. bearerFailed sends the bearer's decline code only once the host message
     * has gone out.
     */
    private var hostSent = false
    /**
     * Saved by credsIn so that a later bearerJoined can connect with them.
     */
    private var credsIpv4: ByteArray? = null
    private var credsPort = 0
    /**
     * joined and credsSeen let the direct guest's join and its creds arrive in either order.
     * Whichever of them arrives second issues ConnectBearer.
     */
    private var joined = false
    private var credsSeen = false

    /**
     * The nonce is kept so that resends repeat it, and a host then answers with its stored
     * challenge. sends counts knocks sent to the peer and checks counts challenges examined from
     * it.
     */
    private class KnockState(val knockNonce: ByteArray, var sends: Int, var checks: Int)
    /**
     * A challenge handed out for one knock; sends starts at 1 for the first answer and limits how
     * often it is repeated.
     */
    private class Issued(val ordinal: Int, val knockNonce: ByteArray,
                         val challenge: ByteArray, var sends: Int)

    /**
     * The order of checks decides the outcome. Example: a guest in DISCOVERING with anyVerified
     * false and badChallenges 2 receives decline 6 with a matching ticket. It ends as
     * FAILED_SPOOFED, whereas handleDecline would have made it FAILED_PEER. Commands come before
     * everything else, so a cancel in any phase ends the attempt.
     */
    fun handle(event: AttemptEvent): List<AttemptEffect> {
        /**
         * Events from an earlier or later attempt carry another generation and are dropped without
         * a log.
         */
        if (event.gen != generation) return emptyList()
        if (phase == Phase.DONE) return emptyList()
        if (event is Command) return handleCommand(event.cmd)
        /**
         * The attempt deadline is checked here for both bearers, in any phase; the ATTEMPT branch
         * in timerFired is never reached.
         */
        if (event is TimerFired && event.kind == TimerKind.ATTEMPT) {
            return end(Outcome(OutcomeKind.FAILED_PEER, "attempt_timeout", 6))
        }
        // decline 6 with nothing verified but bad challenges or evictions seen
        if (event is DeclineIn && event.ticketMatches && event.reason == 6
            && role == AttemptRole.GUEST && phase == Phase.DISCOVERING
            && !anyVerified && (badChallenges > 0 || evicted > 0)) {
            // No decline code is given, so end() sends nothing back to the peer.
            return end(Outcome(OutcomeKind.FAILED_SPOOFED, "peer_declined_6"))
        }
        if (event is DeclineIn) return handleDecline(event)
        /**
         * A failed send ends the attempt in any phase, with the failed item named in the reason.
         */
        if (event is SendFailed) {
            return end(Outcome(OutcomeKind.CANCELLED, "no_carrier_${event.what}"))
        }
        if (event is AwareDown) return handleAwareDown(event)
        /**
         * Start, timers and the rest of the protocol differ by bearer from here on.
         */
        return if (bearer == WifiBearer.DIRECT) handleDirect(event)
        else handleAware(event)
    }

    /**
     * Every command ends the attempt as CANCELLED. The third argument is the decline sent to the
     * peer: SWITCH_OFF and VIOLATION send 1, RENEWAL sends 2, and the others send none.
     */
    private fun handleCommand(cmd: Cmd): List<AttemptEffect> = when (cmd) {
        Cmd.SWITCH_OFF -> end(Outcome(OutcomeKind.CANCELLED, "switch_off", 1))
        Cmd.SHUTDOWN -> end(Outcome(OutcomeKind.CANCELLED, "shutdown"))
        Cmd.HANGUP -> end(Outcome(OutcomeKind.CANCELLED, "hangup"))
        Cmd.RENEWAL -> end(Outcome(OutcomeKind.CANCELLED, "renewal", 2))
        Cmd.WIPE -> end(Outcome(OutcomeKind.CANCELLED, "wipe"))
        Cmd.VIOLATION -> end(Outcome(OutcomeKind.CANCELLED, "violation", 1))
    }

    /**
     * A stale decline is only logged and does not end the attempt. Only reason 6 blames the peer.
     * Reason 2 also sets the fifth Outcome argument, and every other code ends with NO_PENALTY;
     * for example, reason 4 gives "peer_declined_4". None of these outcomes sends a decline back.
     */
    private fun handleDecline(event: DeclineIn): List<AttemptEffect> {
        if (!event.ticketMatches) return listOf(log("decline", "reason" to "stale"))
        val outcome = when (event.reason) {
            1 -> Outcome(OutcomeKind.NO_PENALTY, "peer_declined_1")
            2 -> Outcome(OutcomeKind.NO_PENALTY, "peer_declined_2", null, null, true)
            3, 4, 5 ->
                Outcome(OutcomeKind.NO_PENALTY, "peer_declined_${event.reason}")
            6 -> Outcome(OutcomeKind.FAILED_PEER, "peer_declined_6")
            7 -> Outcome(OutcomeKind.NO_PENALTY, "peer_declined_band")
            else -> Outcome(OutcomeKind.NO_PENALTY, "peer_declined_other")
        }
        return end(outcome)
    }

    /**
     * Example: on Aware, WIFI_OFF before handoff ends FAILED_LOCAL with reason
     * "aware_down_wifi_off", fault "wifi_off_setup" and decline 3. On direct the same event gives
     * "bearer_lost_wifi_off" with no fault.
     */
    private fun handleAwareDown(event: AwareDown): List<AttemptEffect> {
        // once handing off, the link is no longer this attempt's
        if (phase.ordinal >= Phase.HANDING_OFF.ordinal) return emptyList()
        if (event.reason == AwareDownReason.SHUTDOWN) {
            return end(Outcome(OutcomeKind.CANCELLED, "shutdown", 3))
        }
        return if (bearer == WifiBearer.AWARE) {
            val fault = if (event.reason == AwareDownReason.WIFI_OFF)
                "wifi_off_setup" else "aware_down_setup"
            end(Outcome(OutcomeKind.FAILED_LOCAL,
                "aware_down_${event.reason.name.lowercase()}", 3, fault))
        } else {
            end(Outcome(OutcomeKind.FAILED_LOCAL,
                "bearer_lost_${event.reason.name.lowercase()}", 3))
        }
    }

    // ── Aware ────────────────────────────────────────────────────────────

    private fun handleAware(event: AttemptEvent): List<AttemptEffect> {
        // RequestFiled skips the phase switch. dataPath acts on it only in REQUESTING and drops it
        // in the other phases.
        if (event is RequestFiled) return dataPath(event)
        // The events listed here fall through to the phase switch below. Every other event returns
        // from the when in any phase, and most of their handlers check the phase themselves.
        val earlyOverride = event is AttachOk || event is AttachFailed ||
            event is SessionStarted || event is PeerDiscovered || event is KnockIn ||
            event is ChallengeIn || event is PickIn || event is ArmedIn ||
            event is NetworkAvailable || event is NetworkReady ||
            event is NetworkUnavailable || event is NetworkLost
        // everything else is handled regardless of phase
        if (!earlyOverride) when (event) {
            is Start -> return startAware()
            is SessionFailed -> return sessionFailed(event.reason, event.local)
            is SessionTerminated -> return sessionTerminated()
            is TimerFired -> return timerFired(event.kind)
            is ServerListening ->
                return listOf(log("socket", "result" to "listening"))
            is ServerFailed ->
                return end(Outcome(OutcomeKind.FAILED_LOCAL, "server_failed", 6))
            is SocketAccepted -> return socketAccepted(event.ordinal)
            is SocketRejected ->
                return listOf(log("socket", "result" to "rejected", "reason" to event.reason))
            is Connected -> return connected()
            is ConnectFailed -> return end(Outcome(OutcomeKind.FAILED_PEER,
                "connect_${event.reason}", 6))
            is BindFinished -> return bindFinished(event)
            is HandOffResult -> return handOffResult(event.accepted)
            else -> return emptyList()
        }
        // Setup, discovery and network events only count in the phase that
        // expects them.
        return when (phase) {
            // AttachOk in IDLE reaches attachOk, which only acts in ATTACHING, so it is a no-op
            // before Start.
            Phase.IDLE, Phase.ATTACHING -> when (event) {
                is AttachOk -> attachOk()
                is AttachFailed -> attachFailed(event.reason)
                is SessionStarted -> sessionStarted()
                else -> listOf(log("ignored", "reason" to "early"))
            }
            // From here on the role decides which discovery messages count.
            Phase.DISCOVERING -> discovering(event)
            // setup and discovery callbacks arriving after discovery are ignored
            Phase.REQUESTING, Phase.ADDRESSING, Phase.CONNECTING,
            Phase.BINDING, Phase.HANDING_OFF ->
                if (event is AttachOk || event is AttachFailed ||
                    event is PeerDiscovered || event is KnockIn ||
                    event is ChallengeIn || event is PickIn || event is ArmedIn) {
                    listOf(log("ignored", "reason" to "late"))
                } else dataPath(event)
            // handle() already drops DONE events; this branch keeps the when exhaustive.
            Phase.DONE -> emptyList()
        }
    }

    /**
     * A second Start is ignored. The guest arms the attempt deadline now, while the host arms it
     * in sessionStarted after its host message is sent.
     */
    private fun startAware(): List<AttemptEffect> {
        if (phase != Phase.IDLE) return emptyList()
        phase = Phase.ATTACHING
        return ArrayList<AttemptEffect>().apply {
            add(AcquireAttach)
            if (role == AttemptRole.GUEST) add(Arm(TimerKind.ATTEMPT, 25000L))
        }
    }

    /**
     * attached gates sessionStarted, so a session start reported before a successful attach is
     * dropped.
     */
    private fun attachOk(): List<AttemptEffect> {
        if (phase != Phase.ATTACHING) return emptyList()
        attached = true
        return listOf(
            // deadline to hear sessionStarted; cancelled when it arrives
            Arm(TimerKind.SESSION, WifiAttemptLimits.SESSION_START_MS),
            StartSession(role),
        )
    }

    /**
     * Example: BUSY_DIRECT ends NO_PENALTY as "attach_busy_direct" and also sets the fifth Outcome
     * argument. ATTACH_TIMEOUT ends FAILED_LOCAL as "attach_attach_timeout". Only a guest attaches
     * a decline, taken from the failure's declineReason.
     */
    private fun attachFailed(reason: AttachFailure): List<AttemptEffect> {
        // The when has no else branch, so a new AttachFailure value will not compile until it is
        // given a penalty class.
        val noPenalty = when (reason) {
            AttachFailure.BACKOFF, AttachFailure.UNAVAILABLE,
            AttachFailure.NO_MANAGER, AttachFailure.NO_PERMISSION,
            AttachFailure.DISABLED, AttachFailure.WIFI_OFF,
            AttachFailure.BUSY_DIRECT -> true
            AttachFailure.ATTACH_REFUSED, AttachFailure.ATTACH_TIMEOUT,
            AttachFailure.EXCEPTION -> false
        }
        // only the guest sends a decline for its attach failure
        val decline = if (role == AttemptRole.GUEST) reason.declineReason else null
        val kind = if (noPenalty) OutcomeKind.NO_PENALTY else OutcomeKind.FAILED_LOCAL
        return end(Outcome(kind, "attach_${reason.name.lowercase()}", decline, null,
            reason == AttachFailure.BUSY_DIRECT))
    }

    /**
     * Needs both ATTACHING and a prior attachOk. It swaps the SESSION deadline for the PICK
     * deadline. The guest arms no ATTEMPT here because startAware already did.
     */
    private fun sessionStarted(): List<AttemptEffect> {
        if (phase != Phase.ATTACHING || !attached) return emptyList()
        sessionStarted = true
        phase = Phase.DISCOVERING
        return ArrayList<AttemptEffect>().apply {
            add(Cancel(TimerKind.SESSION))
            if (role == AttemptRole.HOST) {
                add(SendHost)
                add(Arm(TimerKind.PICK, 8000L))
                // watchdog must cover the discovery window too
                add(Arm(TimerKind.ATTEMPT, 25000L))
                add(log("host", "dir" to "sent"))
            } else {
                add(Arm(TimerKind.PICK, 8000L))
            }
        }
    }

    /**
     * Written only by attachOk and read only by sessionStarted.
     */
    private var attached = false // set by attachOk

    /**
     * Example: a local "config" failure in DISCOVERING ends FAILED_LOCAL as "session_config" with
     * fault "config" and decline 6. The same reason reported as not local gets no fault. A host in
     * ATTACHING sends no decline.
     */
    private fun sessionFailed(reason: String, local: Boolean): List<AttemptEffect> {
        // nothing to resolve before the start or once the link is handed off
        if (phase == Phase.IDLE || phase.ordinal >= Phase.HANDING_OFF.ordinal)
            return emptyList()
        // a host declines only once discovery has begun
        val decline = if (role == AttemptRole.GUEST || phase.ordinal >= Phase.DISCOVERING.ordinal)
            6 else null
        val fault = sessionFault(reason, local)
        return end(Outcome(OutcomeKind.FAILED_LOCAL, "session_$reason",
            decline, fault))
    }

    /** Fault class for local session failures whose reason is config,
     *  security or exception; null otherwise. */
    private fun sessionFault(reason: String, local: Boolean): String? =
        if (!local) null else when (reason) {
            "config", "security", "exception" -> reason
            else -> null
        }

    /**
     * The session ending is fatal only during discovery. Once the data path is being built it is
     * just logged, and in ATTACHING it is silently dropped.
     */
    private fun sessionTerminated(): List<AttemptEffect> = when (phase) {
        Phase.DISCOVERING -> end(Outcome(OutcomeKind.FAILED_LOCAL,
            "session_terminated", 6))
        Phase.REQUESTING, Phase.ADDRESSING, Phase.CONNECTING, Phase.BINDING ->
            listOf(log("session_terminated_ignored"))
        else -> emptyList()
    }

    /**
     * Messages meant for the other role are dropped. Example: a KnockIn at a guest hits the else
     * branch and returns nothing, while a PickIn at a guest falls through to the "early" log.
     */
    private fun discovering(event: AttemptEvent): List<AttemptEffect> = when {
        event is KnockIn && role == AttemptRole.HOST -> knockIn(event)
        event is PickIn && role == AttemptRole.HOST -> pickIn(event)
        event is PeerDiscovered && role == AttemptRole.GUEST ->
            peerDiscovered(event.ordinal)
        event is ChallengeIn && role == AttemptRole.GUEST -> challengeIn(event)
        event is ArmedIn && role == AttemptRole.GUEST -> armedIn(event)
        event is SessionFailed -> sessionFailed(event.reason, event.local)
        event is SessionTerminated -> sessionTerminated()
        event is NetworkAvailable || event is NetworkReady ||
            event is NetworkUnavailable || event is NetworkLost ||
            event is AttachOk || event is AttachFailed || event is PickIn ||
            event is PeerDiscovered ->
            listOf(log("ignored", "reason" to "early"))
        else -> emptyList()
    }

    // host ---------------------------------------------------------------

    private fun knockIn(event: KnockIn): List<AttemptEffect> {
        // every knock counts towards the cap, valid or not; the cap is logged once
        if (++messagesSeen > WifiAttemptLimits.MAX_MESSAGES_SEEN) {
            // Past the cap no knock is examined, so even a valid one gets no challenge.
            if (messageCapLogged) return emptyList()
            messageCapLogged = true
            return listOf(log("message_cap"))
        }
        val knockNonce = event.gN
        // An invalid knock or one without a nonce counts toward the message cap but not toward
        // verifiedKnocks.
        if (!event.valid || knockNonce == null) {
            return listOf(log("knock", "dir" to "recv", "valid" to false))
        }
        // Counted before duplicate and cap checks, so a repeated or capped knock still makes a
        // later PICK timeout FAILED_PEER.
        verifiedKnocks++
        // A repeated knock (same ordinal and nonce) gets its earlier challenge
        // again instead of a new one.
        val existing = issued.find {
            // Both ordinal and nonce must match. A new nonce from the same ordinal is treated as a
            // new knock and gets a fresh challenge.
            it.ordinal == event.ordinal && MessageDigest.isEqual(it.knockNonce, knockNonce)
        }
        if (existing != null) {
            // sends already counts the first answer, so the cap limits the total number of sends
            // of this challenge.
            if (existing.sends >= WifiAttemptLimits.MAX_CHALLENGE_SENDS_PER_HANDLE) {
                return listOf(log("challenge_resend_cap", "n" to event.ordinal))
            }
            existing.sends++
            return listOf(log("knock", "dir" to "recv", "valid" to true, "n" to existing.sends),
                SendChallenge(event.ordinal, knockNonce.copyOf(), existing.challenge.copyOf()))
        }
        // The size cap is checked after the duplicate lookup, so knocks already answered are still
        // re-answered when all 8 entries are used.
        if (issued.size >= 8) {
            return listOf(log("challenge", "capped" to true, "n" to event.ordinal))
        }
        // The stored challenge is the one pickIn later compares against; SendChallenge gets a
        // copy.
        val challenge = ByteArray(16).also(random)
        issued.add(Issued(event.ordinal, knockNonce.copyOf(), challenge, sends = 1))
        return listOf(
            log("knock", "dir" to "recv", "valid" to true, "n" to 1),
            SendChallenge(event.ordinal, knockNonce.copyOf(), challenge.copyOf()),
        )
    }

    // knocks received so far, and whether the cap was already logged
    private var messagesSeen = 0
    private var messageCapLogged = false

    /**
     * A pick is honoured only with a matching ticket, only once, and only if it echoes a challenge
     * this host issued. It then cancels PICK, arms the request watchdog and requests the path with
     * true as the first argument; the guest's armedIn passes false.
     */
    private fun pickIn(event: PickIn): List<AttemptEffect> {
        if (!event.ticketMatches) return listOf(log("pick_stale"))
        if (picked != null) return listOf(log("pick_duplicate"))
        // lastOrNull searches from the newest issued challenge.
        val match = issued.lastOrNull { MessageDigest.isEqual(it.challenge, event.challenge) }
            ?: return listOf(log("pick_unknown"))
        picked = match.ordinal
        phase = Phase.REQUESTING
        return listOf(
            Cancel(TimerKind.PICK),
            Arm(TimerKind.REQUEST, WifiAttemptLimits.REQUEST_WATCHDOG_MS),
            RequestPath(true, match.ordinal),
            log("pick", "dir" to "recv"),
        )
    }

    // guest --------------------------------------------------------------

    private fun peerDiscovered(ordinal: Int): List<AttemptEffect> {
        // After a guest has picked, newly discovered peers are ignored.
        if (picked != null) return emptyList()
        // each ordinal is admitted at most once per attempt
        if (admitted.contains(ordinal)) return emptyList()
        // The admitted check comes first, so rediscovering a known peer never logs the cap.
        // Example: with 16 admitted ordinals, a 17th new ordinal only logs "handle_cap".
        if (admitted.size >= 16) {
            return listOf(log("handle_cap", "n" to ordinal))
        }
        admitted.add(ordinal)
        // past the knock slots, peers wait in FIFO order
        return if (knocked.size < 4) knock(ordinal)
        else {
            waiting.addLast(ordinal)
            listOf(log("knock_wait", "n" to ordinal))
        }
    }

    /**
     * Each peer gets its own random 16-byte nonce, which resends repeat unchanged. The resend
     * timer is armed only if none is pending, so knocking several peers in a row arms it once.
     */
    private fun knock(ordinal: Int): List<AttemptEffect> {
        val knockNonce = ByteArray(16).also(random)
        knocked[ordinal] = KnockState(knockNonce, sends = 1, checks = 0)
        knockSendsTotal++
        return ArrayList<AttemptEffect>().apply {
            add(SendKnock(ordinal, knockNonce.copyOf()))
            if (!resendArmed) {
                resendArmed = true
                add(Arm(TimerKind.KNOCK_RESEND, WifiAttemptLimits.KNOCK_RESEND_MS))
            }
        }
    }

    /**
     * Runs on each KNOCK_RESEND fire. A peer that has reached MAX_KNOCK_SENDS_PER_HANDLE is
     * evicted without another send. Other peers are resent while the total budget lasts; once it
     * runs out they keep their slot but get no more knocks. Freed slots then take waiting peers,
     * and the timer is rearmed while any slot is in use.
     */
    private fun resendKnocks(): List<AttemptEffect> {
        // The timer that armed this call has fired, so a new one may be armed below.
        resendArmed = false
        if (picked != null) return emptyList()
        val out = ArrayList<AttemptEffect>()
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (ordinal in knocked.keys.toList()) {
            val state = knocked[ordinal] ?: continue
            if (state.sends >= WifiAttemptLimits.MAX_KNOCK_SENDS_PER_HANDLE) {
                // abandon a peer that stayed silent after three knocks
                knocked.remove(ordinal)
                evicted++
                out.add(log("knock_evict", "n" to ordinal))
                continue
            }
            if (knockSendsTotal < WifiAttemptLimits.MAX_KNOCK_SENDS_TOTAL) {
                state.sends++
                knockSendsTotal++
                out.add(SendKnock(ordinal, state.knockNonce.copyOf()))
            }
        }
        // freed slots pull the longest-waiting peers in
        while (knocked.size < 4 && waiting.isNotEmpty()) {
            // knock() may arm the timer itself, which sets resendArmed and stops the check below
            // from arming a second one.
            out.addAll(knock(waiting.removeFirst()))
        }
        if (knocked.isNotEmpty() && !resendArmed) {
            resendArmed = true
            out.add(Arm(TimerKind.KNOCK_RESEND, WifiAttemptLimits.KNOCK_RESEND_MS))
        }
        return out
    }

    /**
     * A challenge counts only from a peer that still holds a knock slot, so challenges from
     * evicted or never-knocked ordinals are logged as unsolicited. The first challenge that
     * verifies wins: it fixes picked, stops resends and echoes the challenge back in the pick.
     */
    private fun challengeIn(event: ChallengeIn): List<AttemptEffect> {
        if (picked != null) return listOf(log("challenge_late", "n" to event.ordinal))
        val state = knocked[event.ordinal]
            ?: return listOf(log("challenge_unsolicited", "n" to event.ordinal))
        // Once a peer's check limit is reached, its further challenges are not examined at all.
        if (state.checks >= WifiAttemptLimits.MAX_CHALLENGE_CHECKS_PER_HANDLE) {
            // per-peer limit on challenges checked
            return listOf(log("challenge_check_cap", "n" to event.ordinal))
        }
        // Counted before the result is known, so good and bad challenges use the same per-peer
        // budget.
        state.checks++
        val challenge = event.c
        return if (event.verified && challenge != null) {
            anyVerified = true
            picked = event.ordinal
            pickSent = true
            resendArmed = false
            listOf(
                Cancel(TimerKind.KNOCK_RESEND),
                SendPick(challenge.copyOf()),
                log("pick", "dir" to "sent"),
            )
        } else {
            // A bad challenge keeps its slot, so a later verified challenge from the same peer can
            // still win.
            badChallenges++
            listOf(log("challenge_bad", "n" to event.ordinal))
        }
    }

    /**
     * ARMED is accepted only with a matching ticket, after this guest's own pick, and only once.
     * It then cancels PICK, arms the request watchdog and requests the path.
     */
    private fun armedIn(event: ArmedIn): List<AttemptEffect> {
        if (!event.ticketMatches) return listOf(log("armed_stale"))
        // only the first ARMED after our own pick moves the attempt on
        if (!pickSent || armedSeen) return listOf(log("armed_early"))
        armedSeen = true
        phase = Phase.REQUESTING
        // pickSent is only ever set together with picked, so picked is non-null whenever this
        // point is reached.
        val p = picked ?: return listOf(log("armed_early"))
        return listOf(
            Cancel(TimerKind.PICK),
            Arm(TimerKind.REQUEST, WifiAttemptLimits.REQUEST_WATCHDOG_MS),
            RequestPath(false, p),
            log("armed", "dir" to "recv"),
        )
    }

    // data path ---------------------------------------------------------

    private fun dataPath(event: AttemptEvent): List<AttemptEffect> {
        // after BINDING these no longer concern the attempt
        if (event is NetworkLost || event is SessionFailed || event is SessionTerminated) {
            // From HANDING_OFF on, these events are dropped.
            if (phase.ordinal > Phase.BINDING.ordinal) return emptyList()
            return when (event) {
                is NetworkLost ->
                    end(Outcome(OutcomeKind.FAILED_PEER, "ndp_lost", 6))
                is SessionFailed -> sessionFailed(event.reason, event.local)
                else -> sessionTerminated()
            }
        }
        // The REQUEST timer stays armed in ADDRESSING. If it fires there, timerFired ignores it
        // because the phase is no longer REQUESTING.
        if (event is NetworkAvailable) {
            if (phase != Phase.REQUESTING) return emptyList()
            phase = Phase.ADDRESSING
            return listOf(Arm(TimerKind.ADDRESS, 5000L))
        }
        // Path facts are accepted in REQUESTING or ADDRESSING, so they may arrive without a
        // NetworkAvailable first.
        if (event is NetworkReady) return netInfo(event.path)
        if (event is NetworkUnavailable) return when (phase) {
            Phase.REQUESTING, Phase.ADDRESSING ->
                end(Outcome(OutcomeKind.FAILED_PEER,
                    if (event.timedOut) "ndp_timeout" else "ndp_refused",
                    6))
            else -> emptyList()
        }
        // What remains, chiefly RequestFiled, goes to the handler of the current phase; outside
        // REQUESTING through HANDING_OFF it is dropped.
        return when (phase) {
            Phase.REQUESTING -> requestTimer(event)
            Phase.ADDRESSING -> addressTimer(event)
            Phase.CONNECTING -> connecting(event)
            Phase.BINDING -> binding(event)
            Phase.HANDING_OFF -> handOffPhase(event)
            else -> emptyList()
        }
    }

    private var armedSeen = false

    /**
     * Example: a host whose RequestFiled reports ok sends ARMED to the guest, while a guest sends
     * nothing and waits for the network. A failed request ends FAILED_LOCAL with decline 6 and
     * fault "request_failed" for either role.
     */
    private fun requestTimer(event: AttemptEvent): List<AttemptEffect> {
        if (event is RequestFiled) {
            if (!event.ok) return end(Outcome(OutcomeKind.FAILED_LOCAL,
                "request_failed", 6, "request_failed"))
            // the host tells the guest its request is in place
            if (role == AttemptRole.HOST)
                return listOf(SendArmed, log("armed", "dir" to "sent"))
            return emptyList()
        }
        if (event !is TimerFired) return emptyList()
        if (event.kind != TimerKind.REQUEST) return emptyList()
        return end(Outcome(OutcomeKind.FAILED_PEER, "ndp_timeout", 6))
    }

    private fun addressTimer(event: AttemptEvent): List<AttemptEffect> {
        if (event !is TimerFired || event.kind != TimerKind.ADDRESS) return emptyList()
        return end(Outcome(OutcomeKind.FAILED_PEER, "address_timeout", 6))
    }

    /**
     * Both watchdogs are cancelled before any early return, so failure results still carry these
     * cancels ahead of end()'s own cancels. Example: a verdict of UNKNOWN with
     * acceptsUnverifiedBand false ends NO_PENALTY as "band_unknown" with decline 7. With the flag
     * true, the attempt goes on with the band logged as unverified.
     */
    private fun netInfo(path: PathFacts): List<AttemptEffect> {
        if (phase != Phase.REQUESTING && phase != Phase.ADDRESSING)
            return emptyList()
        val out = ArrayList<AttemptEffect>()
        out.add(Cancel(TimerKind.REQUEST))
        out.add(Cancel(TimerKind.ADDRESS))
        if (role == AttemptRole.GUEST && !path.portKnown)
            // end() has already moved the phase to DONE, so the concatenated list is final.
            return out + end(Outcome(OutcomeKind.FAILED_PEER, "no_port", 6))
        // the data-path band decides whether the link may be used
        val judgment = AwareBand.judge(path.channelsMhz, bandStrict,
            path.alone24, path.otherBluetoothMedia)
        when (judgment.verdict) {
            AwareBand.Verdict.OK -> {
                out.add(log("band", "verified" to true))
            }
            AwareBand.Verdict.TOO_LOW ->
                return out + end(Outcome(OutcomeKind.NO_PENALTY, "band_low", 7))
            AwareBand.Verdict.UNKNOWN ->
                if (!acceptsUnverifiedBand)
                    return out + end(Outcome(OutcomeKind.NO_PENALTY, "band_unknown", 7))
                else out.add(log("band", "verified" to false))
        }
        // The host listens and the guest connects; either way the CONNECT deadline is 5000 on
        // Aware, against 12000 on direct.
        phase = Phase.CONNECTING
        out.add(if (role == AttemptRole.HOST) Listen else Connect)
        out.add(Arm(TimerKind.CONNECT, 5000L))
        return out
    }

    /**
     * The CONNECT timer names the same timeout differently: the host reports "no_connect" and the
     * guest "connect_timeout".
     */
    private fun connecting(event: AttemptEvent): List<AttemptEffect> = when {
        event is ServerListening -> listOf(log("socket", "result" to "listening"))
        event is ServerFailed ->
            end(Outcome(OutcomeKind.FAILED_LOCAL, "server_failed", 6))
        event is SocketRejected ->
            listOf(log("socket", "result" to "rejected", "reason" to event.reason))
        event is SocketAccepted -> socketAccepted(event.ordinal)
        event is Connected -> connected()
        event is ConnectFailed ->
            end(Outcome(OutcomeKind.FAILED_PEER, "connect_${event.reason}", 6))
        event is TimerFired && event.kind == TimerKind.CONNECT ->
            end(Outcome(OutcomeKind.FAILED_PEER,
                if (role == AttemptRole.HOST) "no_connect" else "connect_timeout", 6))
        else -> emptyList()
    }

    /**
     * The first accepted socket moves CONNECTING to BINDING and swaps CONNECT for BIND. Later ones
     * in BINDING start their own binds under the same BIND deadline. Example: accepts of ordinals
     * 3 then 5 give StartBind(3) with the timers, then StartBind(5) alone. A fifth accept is
     * closed at once.
     */
    private fun socketAccepted(ordinal: Int): List<AttemptEffect> {
        if (phase != Phase.CONNECTING && phase != Phase.BINDING) return emptyList()
        accepted++
        // beyond the cap a socket is closed right away
        if (accepted > 4) {
            return listOf(
                CloseSocket(ordinal),
                log("socket", "capped" to true, "n" to ordinal),
            )
        }
        val out = ArrayList<AttemptEffect>()
        if (phase == Phase.CONNECTING) {
            phase = Phase.BINDING
            out.add(Cancel(TimerKind.CONNECT))
            out.add(Arm(TimerKind.BIND, 5000L))
        }
        out.add(StartBind(ordinal))
        out.add(log("socket", "n" to ordinal))
        return out
    }

    /**
     * The guest's outbound connection is always bound as ordinal 1.
     */
    private fun connected(): List<AttemptEffect> {
        if (phase != Phase.CONNECTING) return emptyList()
        phase = Phase.BINDING
        return listOf(
            Cancel(TimerKind.CONNECT),
            Arm(TimerKind.BIND, 5000L),
            StartBind(1),
            log("socket", "n" to 1),
        )
    }

    private fun binding(event: AttemptEvent): List<AttemptEffect> = when {
        event is SocketAccepted -> socketAccepted(event.ordinal)
        event is BindFinished -> bindFinished(event)
        event is TimerFired && event.kind == TimerKind.BIND ->
            end(Outcome(OutcomeKind.FAILED_PEER, "bind_timeout", 6))
        else -> emptyList()
    }

    /**
     * The first socket bound moves to HANDING_OFF; later BindFinished events fail the phase check.
     * Example for a host: two sockets accepted and both rejected gives accepted 2 and
     * resolvedFailures 2. Neither condition holds, so the host waits for more sockets until the
     * BIND timer ends the attempt.
     */
    private fun bindFinished(event: BindFinished): List<AttemptEffect> {
        if (phase != Phase.BINDING) return emptyList()
        return when (event.code) {
            BindCode.BOUND -> {
                phase = Phase.HANDING_OFF
                listOf(Cancel(TimerKind.BIND), HandOff(event.ordinal),
                    log("bind", "result" to "ok", "n" to event.ordinal))
            }
            BindCode.REJECTED_BEFORE_TICKET -> {
                resolvedFailures++
                val out = arrayListOf<AttemptEffect>(
                    CloseSocket(event.ordinal),
                    log("bind", "result" to "rejected", "stage" to event.stage,
                        "n" to event.ordinal),
                )
                // The host keeps waiting for other sockets until four have
                // failed or every accepted one has; the guest ends at once.
                if (role == AttemptRole.HOST) {
                    // accepted includes sockets closed over the cap, so four accepts all rejected
                    // ends the attempt, while four failures out of more accepts ends it too.
                    if (resolvedFailures >= 4 ||
                        (accepted >= 4 && resolvedFailures >= accepted)) {
                        out.addAll(end(Outcome(
                            OutcomeKind.FAILED_PEER,
                            "bind_sockets_exhausted",
                            6,
                        )))
                    }
                } else {
                    out.addAll(end(Outcome(OutcomeKind.FAILED_PEER,
                        "bind_${event.stage}", 6)))
                }
                out
            }
            BindCode.FAILED_AFTER_TICKET -> {
                // A failure after the ticket always ends the attempt, for host and guest alike.
                ticketBurnt = true
                end(Outcome(OutcomeKind.FAILED_PEER, "bind_failed_${event.stage}", 6))
            }
        }
    }

    private fun handOffPhase(event: AttemptEvent): List<AttemptEffect> {
        if (event is HandOffResult) return handOffResult(event.accepted)
        return emptyList()
    }

    /**
     * Neither result sends a decline; a refusal counts as CANCELLED, not as a peer fault.
     */
    private fun handOffResult(accepted: Boolean): List<AttemptEffect> {
        if (phase != Phase.HANDING_OFF) return emptyList()
        return if (accepted) end(Outcome(OutcomeKind.SUCCESS, "handed_off"))
        else end(Outcome(OutcomeKind.CANCELLED, "handoff_refused"))
    }

    // timers --------------------------------------------------------------

    private fun timerFired(kind: TimerKind): List<AttemptEffect> = when (kind) {
        // The resend timer acts only for a guest still in DISCOVERING; later fires return nothing.
        TimerKind.KNOCK_RESEND -> {
            if (phase == Phase.DISCOVERING && role == AttemptRole.GUEST)
                resendKnocks()
            else emptyList()
        }
        // PICK has no phase check. It is cancelled only when the host gets a pick or the guest
        // gets ARMED, so a guest that sent its pick but never heard ARMED still ends here.
        TimerKind.PICK -> when (role) {
            // a host that never got a valid knock takes no penalty
            AttemptRole.HOST -> if (verifiedKnocks == 0)
                // Even without a penalty the peer is sent decline 6.
                end(Outcome(OutcomeKind.NO_PENALTY, "pick_timeout_no_knock", 6))
            else
                end(Outcome(OutcomeKind.FAILED_PEER, "pick_timeout", 6))
            // The spoofed case sends decline 4 instead of 6.
            AttemptRole.GUEST -> if (!anyVerified && (badChallenges > 0 || evicted > 0))
                // nothing verified, but bad challenges or evictions seen
                end(Outcome(OutcomeKind.FAILED_SPOOFED, "pick_timeout", 4))
            else end(Outcome(OutcomeKind.FAILED_PEER, "pick_timeout", 6))
        }
        // No phase check is needed because sessionStarted cancels this timer; only the guest sends
        // a decline.
        TimerKind.SESSION -> end(Outcome(OutcomeKind.FAILED_LOCAL, "session_timeout",
            if (role == AttemptRole.GUEST) 6 else null,
            "session_timeout"))
        // ADDRESS, REQUEST, CONNECT and BIND fires count only in their own phase, so a fire that
        // races a phase change does nothing.
        TimerKind.ADDRESS -> if (phase == Phase.ADDRESSING)
            end(Outcome(OutcomeKind.FAILED_PEER, "address_timeout", 6))
        else emptyList()
        TimerKind.REQUEST -> if (phase == Phase.REQUESTING)
            end(Outcome(OutcomeKind.FAILED_PEER, "ndp_timeout", 6))
        else emptyList()
        TimerKind.CONNECT -> if (phase == Phase.CONNECTING)
            end(Outcome(OutcomeKind.FAILED_PEER,
                if (role == AttemptRole.HOST) "no_connect" else "connect_timeout",
                6))
        else emptyList()
        TimerKind.BIND -> if (phase == Phase.BINDING)
            end(Outcome(OutcomeKind.FAILED_PEER, "bind_timeout", 6))
        else emptyList()
        // the attempt deadline is handled in handle()
        TimerKind.ATTEMPT -> emptyList()
    }

    // ── Direct bearer ────────────────────────────────────────────────────

    private fun handleDirect(event: AttemptEvent): List<AttemptEffect> {
        // These are Aware discovery, data-path and listen events; on this bearer each is logged
        // and otherwise ignored.
        val earlyOverride = event is AttachOk || event is AttachFailed ||
            event is SessionStarted || event is PeerDiscovered || event is KnockIn ||
            event is ChallengeIn || event is PickIn || event is ArmedIn ||
            event is NetworkAvailable || event is NetworkReady ||
            event is NetworkUnavailable || event is NetworkLost ||
            event is ServerListening || event is ServerFailed
        // discovery/data-path events are protocol the bearer never speaks
        if (earlyOverride) return listOf(log("ignored", "reason" to "wrong_bearer"))
        // Direct skips DISCOVERING; the creds exchange takes its place, and the shared socket,
        // bind and handoff handlers are reused.
        return when (event) {
            is Start -> startDirect()
            is BearerPrepared -> bearerPrepared()
            is BearerHostReady -> bearerHostReady(event)
            is BearerJoined -> bearerJoined(event.freqMhz)
            is CredsIn -> credsIn(event)
            // once handoff has started the link is no longer this attempt's
            is BearerFailed -> if (phase.ordinal < Phase.HANDING_OFF.ordinal)
                // From HANDING_OFF on a bearer failure no longer ends the attempt.
                bearerFailed(event) else emptyList()
            is RequestFiled -> requestTimer(event)
            is Connected -> connected()
            is ConnectFailed -> end(Outcome(OutcomeKind.FAILED_PEER,
                "connect_${event.reason}", 6))
            is SocketAccepted -> socketAccepted(event.ordinal)
            is SocketRejected -> listOf(log("socket", "result" to "rejected",
                "reason" to event.reason))
            is BindFinished -> bindFinished(event)
            is HandOffResult -> handOffResult(event.accepted)
            is TimerFired -> directTimer(event.kind)
            else -> emptyList()
        }
    }

    /** Host prepares the bearer; the guest also arms the attempt and pick
     *  deadlines first. */
    private fun startDirect(): List<AttemptEffect> {
        if (phase != Phase.IDLE) return emptyList()
        phase = Phase.ATTACHING
        return ArrayList<AttemptEffect>().apply {
            if (role == AttemptRole.HOST) {
                add(PrepareBearer)
            } else {
                // On direct, PICK serves as the deadline for the host's creds, as directTimer
                // shows.
                add(Arm(TimerKind.ATTEMPT, 25000L))
                add(Arm(TimerKind.PICK, 8000L))
                add(PrepareBearer)
            }
        }
    }

    /** Bearer prepared: start it as host or guest. */
    private fun bearerPrepared(): List<AttemptEffect> {
        if (phase != Phase.ATTACHING) return emptyList()
        // REQUEST here is the watchdog for bringing up the bearer, not for a data-path request.
        phase = Phase.REQUESTING
        return ArrayList<AttemptEffect>().apply {
            add(Arm(TimerKind.REQUEST, WifiAttemptLimits.REQUEST_WATCHDOG_MS))
            add(if (role == AttemptRole.HOST) StartBearerHost else StartBearerGuest)
        }
    }

    /** Host's network is up: announce it, send the creds (port + IPv4) and
     *  wait for the guest to connect. */
    private fun bearerHostReady(event: BearerHostReady): List<AttemptEffect> {
        if (phase != Phase.REQUESTING || role != AttemptRole.HOST) return emptyList()
        hostSent = true
        phase = Phase.CONNECTING
        // A direct host arms its attempt deadline only at this point.
        return listOf(
            Cancel(TimerKind.REQUEST),
            Arm(TimerKind.ATTEMPT, 25000L),
            SendHost,
            SendCreds(event.port, event.ipv4.copyOf()),
            Arm(TimerKind.CONNECT, 12000L),
            log("host", "dir" to "sent"),
        )
    }

    /** Guest receives the host's creds; connects once the bearer is joined. */
    private fun credsIn(event: CredsIn): List<AttemptEffect> {
        // A host ignores creds but logs them.
        if (role != AttemptRole.GUEST) return listOf(log("creds", "ignored" to "host"))
        // creds are only taken before the connection stage
        if (phase != Phase.IDLE && phase != Phase.ATTACHING &&
            phase != Phase.REQUESTING && phase != Phase.ADDRESSING) return emptyList()
        // Stale creds are logged but do not set credsSeen, so valid creds can still arrive later.
        if (!event.ticketMatches) return listOf(log("creds", "stale" to true))
        // Only the first valid creds are kept.
        if (credsSeen) return emptyList() // later duplicates are ignored
        credsSeen = true
        credsPort = event.port
        credsIpv4 = event.ipv4.copyOf()
        return ArrayList<AttemptEffect>().apply {
            add(Cancel(TimerKind.PICK))
            // If the network was joined first, the phase is ADDRESSING and the guest connects now;
            // otherwise it waits for bearerJoined.
            if (joined) {
                phase = Phase.CONNECTING
                add(Arm(TimerKind.CONNECT, 12000L))
                // credsIpv4 was assigned just above, so the non-null assertion holds.
                add(ConnectBearer(credsIpv4!!.copyOf(), credsPort))
            }
        }
    }

    /** Guest joined the host's network; connects once the creds are known. */
    private fun bearerJoined(freqMhz: Int?): List<AttemptEffect> {
        // Example: a join that arrives first leaves the phase in ADDRESSING, and creds arriving
        // later trigger the connect in credsIn. Creds that arrived first are used here right away.
        if (phase != Phase.REQUESTING) return emptyList()
        joined = true
        return ArrayList<AttemptEffect>().apply {
            add(Cancel(TimerKind.REQUEST))
            if (credsSeen) {
                phase = Phase.CONNECTING
                add(Cancel(TimerKind.PICK))
                add(Arm(TimerKind.CONNECT, 12000L))
                // credsSeen is only set together with credsIpv4, so the assertion holds.
                add(ConnectBearer(credsIpv4!!.copyOf(), credsPort))
            } else phase = Phase.ADDRESSING // wait for creds
        }
    }

    /** Bearer failure: decline 6 blames us or the peer depending on where it
     *  happened, anything else carries no penalty. A host reports a decline
     *  only after it sent its host message. */
    private fun bearerFailed(event: BearerFailed): List<AttemptEffect> {
        // Example: decline 6 reported as local gives FAILED_LOCAL, and the same code from the
        // peer's side gives FAILED_PEER. Decline 2 gives NO_PENALTY and also sets the fifth
        // Outcome argument.
        val kind = when {
            event.decline == 6 && event.local -> OutcomeKind.FAILED_LOCAL
            event.decline == 6 -> OutcomeKind.FAILED_PEER
            else -> OutcomeKind.NO_PENALTY
        }
        // A host that never sent its host message passes no decline, whatever the bearer reported.
        val decline = if (role != AttemptRole.GUEST && !hostSent) null else event.decline
        return end(Outcome(kind, "bearer_${event.reason}", decline, null,
            event.decline == 2))
    }

    /** Timers of the direct bearer. */
    private fun directTimer(kind: TimerKind): List<AttemptEffect> = when (kind) {
        // guest: the host's creds never arrived
        TimerKind.PICK -> if (role == AttemptRole.GUEST && !credsSeen)
            // Only a guest arms PICK on this bearer, and credsIn cancels it, so this ends only
            // when no creds were accepted in time.
            end(Outcome(OutcomeKind.FAILED_PEER, "creds_timeout", 6))
            else emptyList()
        // Other timer kinds, including SESSION, ADDRESS and KNOCK_RESEND, do nothing on this
        // bearer.
        TimerKind.REQUEST -> if (phase == Phase.REQUESTING)
            end(Outcome(OutcomeKind.FAILED_PEER, "ndp_timeout", 6))
            else emptyList()
        TimerKind.CONNECT -> if (phase == Phase.CONNECTING)
            end(Outcome(OutcomeKind.FAILED_PEER,
                if (role == AttemptRole.HOST) "no_connect" else "connect_timeout",
                6))
            else emptyList()
        TimerKind.BIND -> if (phase == Phase.BINDING)
            end(Outcome(OutcomeKind.FAILED_PEER, "bind_timeout", 6))
            else emptyList()
        else -> emptyList()
    }

    // ── END ──────────────────────────────────────────────────────────────

    private fun end(outcome: Outcome): List<AttemptEffect> {
        // end() runs only once. A second call returns nothing, which keeps lists joined as out +
        // end(...) free of duplicate endings.
        if (phase == Phase.DONE) return emptyList()
        phase = Phase.DONE
        return ArrayList<AttemptEffect>().apply {
            // cancel every timer: DONE leaves nothing armed
            TimerKind.entries.forEach { add(Cancel(it)) }
            // The log comes after the cancels and before any decline, and End is always the last
            // effect.
            add(log("end", "outcome" to outcome.kind.name.lowercase(),
                "reason" to outcome.reason, "fault" to outcome.fault))
            // A decline is sent only when the outcome carries a code.
            outcome.decline?.let { add(SendDecline(it)) }
            add(End(outcome))
        }
    }

    /**
     * Fields keep their order and may hold null, as end() does for a missing fault.
     */
    private fun log(event: String, vararg fields: Pair<String, Any?>) =
        LogEvent(event, fields.toList())
}
