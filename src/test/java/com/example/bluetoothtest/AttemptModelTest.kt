/*
 * Drives AttemptModel with hand-built events and asserts on the effect lists it returns. The tests
 * walk the Aware and Wi-Fi Direct paths for guest and host to a bound socket or a hand-off. They
 * also cover each cancel command with its decline code, timeouts, a 2.4 GHz path, and events of a
 * stale generation.
 */
package com.example.bluetoothtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Wi-Fi attempt state machine: from start to a carrier, to a cancel and to a failure. */
class AttemptModelTest {
    /**
     * Every event carries this generation; the model acts only on events that match it.
     */
    private val gen = 7L

    /**
     * The lambda fills whatever byte array it is handed with 1s, so any bytes the model draws from
     * it are fixed.
     */
    private fun model(role: AttemptRole, bearer: WifiBearer = WifiBearer.AWARE) =
        AttemptModel(role, gen, false, { it.fill(1) }, bearer)

    /**
     * Null when the effects hold no End or more than one.
     */
    private fun List<AttemptEffect>.outcome(): Outcome? = filterIsInstance<End>().singleOrNull()?.outcome

    @Test
    fun awareGuestRunsFromStartToAHandedOffCarrier() {
        val m = model(AttemptRole.GUEST)
        assertTrue(AcquireAttach in m.handle(Start(gen)))
        assertTrue(StartSession(AttemptRole.GUEST) in m.handle(AttachOk(gen)))
        m.handle(SessionStarted(gen))
        // The knock must name the ordinal of the discovered peer, here 3.
        val knock = m.handle(PeerDiscovered(gen, 3)).filterIsInstance<SendKnock>().single()
        assertEquals(3, knock.ordinal)
        val pick = m.handle(ChallengeIn(gen, 3, true, ByteArray(16) { 5 }))
        // The pick echoes back the host's challenge bytes unchanged.
        assertTrue(pick.filterIsInstance<SendPick>().single().challenge.all { it == 5.toByte() })
        assertTrue(RequestPath(false, 3) in m.handle(ArmedIn(gen, true)))
        // 5745 MHz is a 5 GHz channel, so the path is accepted and a Connect follows.
        val ready = m.handle(NetworkReady(gen, PathFacts(listOf(5745), portKnown = true)))
        assertTrue(Connect in ready)
        assertTrue(StartBind(1) in m.handle(Connected(gen)))
        // A BOUND result for socket 1 leads to a hand-off of that same socket.
        assertTrue(HandOff(1) in m.handle(BindFinished(gen, 1, BindCode.BOUND, "ok")))
        val end = m.handle(HandOffResult(gen, true))
        assertEquals(OutcomeKind.SUCCESS, end.outcome()?.kind)
        // Ending cancels every timer and sends no decline on success.
        assertEquals(TimerKind.entries.map(::Cancel), end.filterIsInstance<Cancel>())
        assertTrue(end.none { it is SendDecline })
        assertTrue(m.ended)
    }

    @Test
    fun directGuestConnectsOnlyOnceJoinedAndGivenCredentials() {
        val m = model(AttemptRole.GUEST, WifiBearer.DIRECT)
        assertTrue(PrepareBearer in m.handle(Start(gen)))
        assertTrue(StartBearerGuest in m.handle(BearerPrepared(gen)))
        // Joined first: it waits for the host's credentials.
        assertTrue(m.handle(BearerJoined(gen, 5180)).none { it is ConnectBearer })
        val ipv4 = byteArrayOf(192.toByte(), 168.toByte(), 49, 1)
        // Port and address from the credentials must reach ConnectBearer as sent. The address is
        // compared by content, because arrays compare by identity.
        val connect = m.handle(CredsIn(gen, true, 4242, ipv4)).filterIsInstance<ConnectBearer>().single()
        assertEquals(4242, connect.port)
        assertTrue(ipv4.contentEquals(connect.ipv4))
        assertTrue(StartBind(1) in m.handle(Connected(gen)))
    }

    @Test
    fun directHostAnnouncesItsNetworkThenBindsTheAcceptedSocket() {
        val m = model(AttemptRole.HOST, WifiBearer.DIRECT)
        m.handle(Start(gen))
        assertTrue(StartBearerHost in m.handle(BearerPrepared(gen)))
        val ready = m.handle(BearerHostReady(gen, 5180, 4242, byteArrayOf(192.toByte(), 168.toByte(), 49, 1)))
        // A ready host both announces its network and sends credentials carrying its port.
        assertTrue(SendHost in ready)
        assertEquals(4242, ready.filterIsInstance<SendCreds>().single().port)
        // The accepted socket's number, 2, is the one bound.
        assertTrue(StartBind(2) in m.handle(SocketAccepted(gen, 2)))
    }

    @Test
    fun switchOffCancelsWithDeclineOneAndLaterEventsAreDropped() {
        val m = model(AttemptRole.HOST)
        m.handle(Start(gen))
        m.handle(AttachOk(gen))
        val end = m.handle(Command(gen, Cmd.SWITCH_OFF))
        val outcome = end.outcome()!!
        assertEquals(OutcomeKind.CANCELLED, outcome.kind)
        assertEquals("switch_off", outcome.reason)
        // The switch-off cancel sends decline code 1; renewal sends 2 and a hang-up sends none.
        assertEquals(SendDecline(1), end.filterIsInstance<SendDecline>().single())
        // Once ended, the model returns no effects for any event, not even a second command.
        assertTrue(m.handle(SessionStarted(gen)).isEmpty())
        assertTrue(m.handle(Command(gen, Cmd.HANGUP)).isEmpty())
    }

    @Test
    fun renewalAndHangupCancelWithTheirOwnDeclines() {
        val renewal = model(AttemptRole.GUEST).apply { handle(Start(gen)) }.handle(Command(gen, Cmd.RENEWAL))
        assertEquals("renewal", renewal.outcome()?.reason)
        assertEquals(SendDecline(2), renewal.filterIsInstance<SendDecline>().single())
        val hangup = model(AttemptRole.GUEST).apply { handle(Start(gen)) }.handle(Command(gen, Cmd.HANGUP))
        assertEquals(OutcomeKind.CANCELLED, hangup.outcome()?.kind)
        assertTrue(hangup.none { it is SendDecline })
    }

    @Test
    fun eventsOfAnotherGenerationAreIgnored() {
        val m = model(AttemptRole.GUEST)
        // Even a Start with the wrong generation yields nothing and leaves the phase IDLE.
        assertTrue(m.handle(Start(gen + 1)).isEmpty())
        assertTrue(m.handle(Command(gen + 1, Cmd.SWITCH_OFF)).isEmpty())
        assertEquals(Phase.IDLE, m.phase)
    }

    @Test
    fun guestPickTimeoutAfterOnlyBadChallengesFailsAsSpoofed() {
        val m = model(AttemptRole.GUEST)
        m.handle(Start(gen))
        m.handle(AttachOk(gen))
        m.handle(SessionStarted(gen))
        m.handle(PeerDiscovered(gen, 1))
        // The only challenge received fails its check, so there is nothing valid to pick.
        m.handle(ChallengeIn(gen, 1, false, ByteArray(16)))
        val end = m.handle(TimerFired(gen, TimerKind.PICK, 0))
        // A pick timeout after only bad challenges counts as spoofing and sends decline 4.
        assertEquals(OutcomeKind.FAILED_SPOOFED, end.outcome()?.kind)
        assertEquals(SendDecline(4), end.filterIsInstance<SendDecline>().single())
    }

    @Test
    fun aTwoPointFourGigahertzPathIsDeclinedWithoutPenalty() {
        val m = model(AttemptRole.HOST)
        m.handle(Start(gen))
        m.handle(AttachOk(gen))
        m.handle(SessionStarted(gen))
        val challenge = m.handle(KnockIn(gen, 1, true, ByteArray(16) { 2 }))
            .filterIsInstance<SendChallenge>().single()
        // The host's own challenge bytes, returned as a valid pick.
        m.handle(PickIn(gen, true, challenge.c))
        // 2437 MHz lies in the 2.4 GHz band.
        val end = m.handle(NetworkReady(gen, PathFacts(listOf(2437), portKnown = true)))
        // The attempt ends without penalty, with reason band_low and decline 7.
        assertEquals(OutcomeKind.NO_PENALTY, end.outcome()?.kind)
        assertEquals("band_low", end.outcome()?.reason)
        assertEquals(SendDecline(7), end.filterIsInstance<SendDecline>().single())
    }

    @Test
    fun hostBindRejectionsOnlyEndTheAttemptOnceFourSocketsFailed() {
        val m = model(AttemptRole.HOST, WifiBearer.DIRECT)
        m.handle(Start(gen))
        m.handle(BearerPrepared(gen))
        m.handle(BearerHostReady(gen, 5180, 4242, ByteArray(4)))
        (1..4).forEach { m.handle(SocketAccepted(gen, it)) }
        (1..3).forEach {
            // With accepted sockets still unbound, a pre-ticket rejection does not end the
            // attempt.
            assertNull(m.handle(BindFinished(gen, it, BindCode.REJECTED_BEFORE_TICKET, "frame2")).outcome())
        }
        // Only the rejection of the last of the four accepted sockets ends it.
        val end = m.handle(BindFinished(gen, 4, BindCode.REJECTED_BEFORE_TICKET, "frame2"))
        assertEquals("bind_sockets_exhausted", end.outcome()?.reason)
    }
}
